package com.dorbeza.stubserver;

/** Registers every area's endpoints on the API stand-in. */
final class Areas {

    private Areas() {
    }

    static void registerAll(ApiServer server) {
    }
}
