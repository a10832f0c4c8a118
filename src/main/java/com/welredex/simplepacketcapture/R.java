package com.welredex.simplepacketcapture;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int StartPcap=0x7f060002;
        public static final int StopPcap=0x7f060003;
        public static final int TableLayout00=0x7f060012;
        public static final int TableLayout01=0x7f060001;
        public static final int TableLayout03=0x7f060006;
        public static final int TableLayout04=0x7f06000a;
        public static final int TableLayout40=0x7f060018;
        public static final int clear_log=0x7f060010;
        public static final int exit=0x7f060004;
        public static final int interfaces=0x7f06000b;
        public static final int listview=0x7f06000d;
        public static final int log_file_name=0x7f060008;
        public static final int log_path=0x7f060007;
        public static final int refreshInterfaces=0x7f06000c;
        public static final int scan_start=0x7f060015;
        public static final int scan_stop=0x7f060016;
        public static final int send_log=0x7f060009;
        public static final int tab1=0x7f06000e;
        public static final int tab2=0x7f06000f;
        public static final int tab3=0x7f060011;
        public static final int tab4=0x7f060017;
        public static final int text_status=0x7f060000;
        public static final int view_log=0x7f060005;
        public static final int wifi_off=0x7f060014;
        public static final int wifi_on=0x7f060013;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int tab1=0x7f030001;
        public static final int tab2=0x7f030002;
        public static final int tab3=0x7f030003;
        public static final int tab4=0x7f030004;
    }
    public static final class raw {
        public static final int simplepacketcapture_pcap=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
