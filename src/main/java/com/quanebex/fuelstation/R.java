package com.quanebex.fuelstation;

public final class R {

    private R() { }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() { }
    }
}
