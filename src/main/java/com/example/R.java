package com.example;

/**
 * Class containing all R.* references used in the application.
 * <p>
 * This class contains all the resource IDs. It is used to access the resources
 * defined in the application.
 */
public final class R {

    private R() {
    }

    /**
     * Class containing all color resources.
     */
    public static final class color {
        public static int black = 0x7f060021;
        public static int white = 0x7f060074;
        public static int purple_500 = 0x7f060060;
        public static int purple_700 = 0x7f060061;
        public static int teal_200 = 0x7f06006e;
        public static int teal_700 = 0x7f06006f;
        public static int purple_200 = 0x7f06005f;

        private color() {
        }
    }

    /**
     * Class containing all drawable resources.
     */
    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800c5;
        public static int ic_launcher_foreground = 0x7f0800c6;

        private drawable() {
        }
    }

    /**
     * Class containing all mipmap resources.
     */
    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    /**
     * Class containing all string resources.
     */
    public static final class string {
        public static int app_name = 0x7f11001c;

        private string() {
        }
    }

    /**
     * Class containing all style resources.
     */
    public static final class style {
        public static int Theme_MyApplication = 0x7f120134;

        private style() {
        }
    }

    /**
     * Class containing all xml resources.
     */
    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;

        private xml() {
        }
    }
}
