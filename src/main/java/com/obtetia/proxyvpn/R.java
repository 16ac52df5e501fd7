package com.obtetia.proxyvpn;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 2131034220;
    public static int paper = 2131035048;
  }

  public static final class drawable {
    private drawable() {}
    public static int assets_images_appicon = 2131165303;
    public static int ic_shortcut = 2131165366;
    public static int ic_vpn = 2131165367;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165429;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165430;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165431;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165432;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165433;
    public static int rn_edit_text_material = 2131165451;
    public static int splash_branding = 2131165453;
    public static int splash_icon = 2131165454;
  }

  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 2131296327;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;
  }

  public static final class raw {
    private raw() {}
    public static int keep = 2131689472;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131755037;
    public static int perm_control_label = 2131755239;
    public static int perm_control_description = 2131755238;
    public static int react_native_dev_server_ip = 2131755242;
    public static int shortcut_toggle = 2131755253;
    public static int shortcut_on = 2131755251;
    public static int shortcut_on_long = 2131755252;
    public static int shortcut_off = 2131755249;
    public static int shortcut_off_long = 2131755250;
    public static int vpn_channel = 2131755271;
    public static int vpn_connected = 2131755272;
    public static int vpn_turning_on = 2131755278;
    public static int vpn_disconnect = 2131755274;
    public static int vpn_off = 2131755276;
    public static int vpn_needs_setup = 2131755275;
    public static int vpn_connecting = 2131755273;
    public static int vpn_already_off = 2131755269;
    public static int vpn_already_on = 2131755270;
    public static int vpn_turned_off = 2131755277;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131820557;
    public static int Theme_App_Starting = 2131821153;
  }

  public static final class xml {
    private xml() {}
    public static int shortcuts = 2131951623;
  }
}
