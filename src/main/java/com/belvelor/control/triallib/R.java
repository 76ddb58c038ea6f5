package com.belvelor.control.triallib;

public final class R {
    public static final class string {
        public static final int app_name = 2131165245;

        public static final int mobiletrial_facebook_share = 2131165359;
        public static final int mobiletrial_notlicensed_body = 2131165361;
        public static final int mobiletrial_retry_body = 2131165365;

        public static final int mobiletrial_notlicensed_title = 2131165364;
        public static final int mobiletrial_notlicensed_positivebutton = 2131165363;
        public static final int mobiletrial_notlicensed_negativebutton = 2131165362;

        public static final int mobiletrial_retry_title = 2131165368;
        public static final int mobiletrial_retry_positivebutton = 2131165367;
        public static final int mobiletrial_retry_negativebutton = 2131165366;

        public static final int mobiletrial_chooseaccount_title = 2131165358;
        public static final int mobiletrial_keystore_passwd = 2131165360;
    }

    public static final class raw {
        public static final int mystore = 2131099650;
    }

    public static final class id {
        public static final int mobiletrial_facebook_share = 2131624204;
        public static final int mobiletrial_notlicensed_body = 2131624203;
        public static final int mobiletrial_retry_body = 2131624229;
    }

    public static final class layout {
        public static final int notlicensed_dlg = 2130903116;
        public static final int retry_dlg = 2130903125;
    }
}
