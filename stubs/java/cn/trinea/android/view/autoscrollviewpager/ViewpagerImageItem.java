// Stand-in for the cn.trinea AutoScrollViewPager library so the app builds and runs here, not the vendor's code.
package cn.trinea.android.view.autoscrollviewpager;

/**
 * One banner page: the image URL and the URL its click opens.
 */
public class ViewpagerImageItem {

    private String logoUrl;
    private String url;

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
