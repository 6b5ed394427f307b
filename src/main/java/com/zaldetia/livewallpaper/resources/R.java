package com.zaldetia.livewallpaper.resources;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher_background = 2131361794;
        public static final int ic_launcher_foreground = 2131361795;
        public static final int app_icon = 2131361792;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131427369;

        private string() {
        }
    }

    public static final class xml {
        public static final int wallpaper = 2131623937;
        private xml() {
        }
    }

    public static final class style {
        public static final int UnityThemeSelector = 2131493152;
        public static final int BaseUnityTheme = 2131493025;
        public static final int UnityThemeSelector_Translucent = 2131493153;
        private style() {
        }
    }

    private R() {
    }
}
