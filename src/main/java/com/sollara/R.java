package com.sollara;

public final class R {
    public static final class id {
        public static final int icon=2131492932;
        public static final int linear=2131493115;
        public static final int linear2=2131493117;
        public static final int linear3=2131493118;
        public static final int name=2131493116;
        public static final int progressBar1=2131493119;
        public static final int textView1=2131493030;
    }
    public static final class layout {
        public static final int splash=2130968645;
    }
    public static final class string {
        public static final int gotoGooglePlayCancel=2131165259;
        public static final int gotoGooglePlayOK=2131165260;
        public static final int lang=2131165261;
        public static final int loading=2131165262;
        public static final int marketMessage=2131165265;
        public static final int marketTitle=2131165266;
        public static final int moreMessage=2131165271;
        public static final int moreTitle=2131165272;
        public static final int rate=2131165288;
        public static final int rateLater=2131165289;
        public static final int rateMessage=2131165290;
        public static final int rateNo=2131165291;
        public static final int rateText=2131165292;
        public static final int rateTitle=2131165293;
        public static final int rateYes=2131165294;
        public static final int shareMessage=2131165304;
        public static final int shareThisApp=2131165305;
        public static final int shareThisAppTitle=2131165306;
        public static final int updateAppButtonCancel=2131165313;
        public static final int updateAppButtonOk=2131165314;
        public static final int updateAppTitle=2131165315;
    }
}
