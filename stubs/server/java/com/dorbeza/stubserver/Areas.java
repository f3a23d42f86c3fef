package com.dorbeza.stubserver;

/** Registers every area's endpoints on the API stand-in. */
final class Areas {

    private Areas() {
    }

    static void registerAll(ApiServer server) {
        Util.server = server;
        Users.register(server);
        Gyms.register(server);
        Orders.register(server);
        Circle.register(server);
        FitData.register(server);
        Shower.register(server);
        Treadmill.register(server);
        Promotion.register(server);
        Misc.register(server);
    }
}
