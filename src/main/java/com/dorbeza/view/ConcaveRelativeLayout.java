/*
 * Paints the area behind its children in one color, leaving a rectangular notch unpainted on one
 * chosen edge, and then draws the children on top. The setters store the edge, the notch's offset
 * along that edge, its depth (height), its extent (length) and the fill color. The setters do not
 * request a redraw, so changes appear on the next draw. A color of 0 disables the fill entirely.
 */
package com.dorbeza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 定制的布局类
 */
public class ConcaveRelativeLayout extends RelativeLayout {
	/**
	 * 定制凹形图形位置的枚举对象.
	 */
	public enum CONCAVE_POSITION {
		LEFT, TOP, RIGHT, BOTTOM
	};

	/**
	 * 定制凹形图形的位置.
	 */
	private CONCAVE_POSITION positon = CONCAVE_POSITION.LEFT;

	/**
	 * 定制凹形图形的偏移量.
	 */
	private int offset = 0;
	/**
	 * 定制凹形图形对应的高度.
	 */
	private int height = 0;
	/**
	 * 定制凹形图形对应的长度.
	 */
	private int length = 0;

	/**
	 * 凹形图形区域的背景颜色
	 */
	private int color = 0;

	public ConcaveRelativeLayout(Context context) {
		super(context);
	}

	public ConcaveRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置背景颜色.
	 * 
	 * @param color
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * 设置凹形状方向的方法.
	 * 
	 * @param positon
	 */
	public void setPositon(CONCAVE_POSITION positon) {
		this.positon = positon;
	}

	/**
	 * 设置凹形状偏移量的方法.
	 * 
	 * @param offset
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * 设置高度的方法.
	 * 
	 * @param height
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * 设置长度的方法.
	 * 
	 * @param length
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * 先绘制凹形背景, 再绘制子控件
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// 首先判断是否设置了背景 如果有则设置了处围部分的颜色 首先画背景部分
		if (color != 0) {
			// 获取控件宽度
			int w = canvas.getWidth();
			// 获取控件高度
			int h = canvas.getHeight();
			// 创建路径对象
			Path path = new Path();
			// The path traces the canvas outline with an inward detour where the notch is, so the
			// fill covers everything except the notch rectangle.
			path.moveTo(0, 0);
			// 根据position 的枚举 判定要画凹形的位置 然后画出
			switch (positon) {
			// Example: with w 100, h 50, offset 20, length 30 and height 10, the region x 20 to
			// 50, y 40 to 50 stays unfilled.
			case BOTTOM:// 底部 左-右-右-底-左凹-高-左凹-长-左凹-高-左凹-0,0
				path.lineTo(w, 0);
				path.lineTo(w, h);
				path.lineTo(offset + length, h);
				path.lineTo(offset + length, h - height);
				path.lineTo(offset, h - height);
				path.lineTo(offset, h);
				path.lineTo(0, h);
				path.lineTo(0, 0);
				break;
			// The notch runs along x from offset to offset + length and reaches down to y = height
			// from the top edge.
			case TOP:// 顶部 左-上-右-右-右-下-左凹-高-左凹-长-左凹-高-左凹-0,0
				path.lineTo(offset, 0);
				path.lineTo(offset, height);
				path.lineTo(offset + length, height);
				path.lineTo(offset + length, 0);
				path.lineTo(w, 0);
				path.lineTo(w, h);
				path.lineTo(0, h);
				path.lineTo(0, 0);
				break;
			// On the left and right edges, offset and length run along y and height is the notch
			// depth along x.
			case LEFT:// 默认的是左布局 左-上-右-右-下一凹-高-下一凹-长-底-底
				path.lineTo(w, 0);
				path.lineTo(w, h);
				path.lineTo(0, h);
				path.lineTo(0, offset + length);
				path.lineTo(height, offset + length);
				path.lineTo(height, offset);
				path.lineTo(0, offset);
				path.lineTo(0, 0);
				break;
			case RIGHT:// 右 左-上-右上凹-长-上凹-高-上凹-长-右-底-左-左
				path.lineTo(w, 0);
				path.lineTo(w, offset);
				path.lineTo(w - height, offset);
				path.lineTo(w - height, offset + length);
				path.lineTo(w, offset + length);
				path.lineTo(w, h);
				path.lineTo(0, h);
				path.lineTo(0, 0);
				break;
			default:
				break;
			}
			// 关闭路径
			path.close();
			// 设置填充规则
			path.setFillType(Path.FillType.WINDING);

			Paint paint = new Paint();
			paint.setColor(color);
			// 绘制path
			canvas.drawPath(path, paint);
		}
		// Children are drawn after the fill, so they appear above it.
		super.dispatchDraw(canvas);
	}
}
