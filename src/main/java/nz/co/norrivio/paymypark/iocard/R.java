package nz.co.norrivio.paymypark.iocard;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int cio_card_io_logo = 0x7e010000;
        public static final int cio_ic_amex = 0x7e010001;
        public static final int cio_ic_discover = 0x7e010002;
        public static final int cio_ic_jcb = 0x7e010003;
        public static final int cio_ic_mastercard = 0x7e010004;
        public static final int cio_ic_paypal_monogram = 0x7e010005;
        public static final int cio_ic_visa = 0x7e010006;
        public static final int cio_paypal_logo = 0x7e010007;
    }
}
