package net.norsaren.amministrazione;

public final class R {
    public static final class attr {}
    public static final class color { public static final int sfondo = 0x7f050000; }
    public static final class mipmap { public static final int ic_launcher = 0x7f020000; }
    public static final class string { public static final int nome = 0x7f030000; }
    public static final class style { public static final int Tema = 0x7f040000; }
}
