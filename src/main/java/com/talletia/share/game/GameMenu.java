package com.talletia.share.game;

/**
 * One entry of the game list: drawable id of the icon, string id of the title, and whether the
 * game is installed (1) or not.
 */
public class GameMenu {
    private int icon;
    private int title;
    private int install;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public int getInstall() {
        return install;
    }

    public void setInstall(int install) {
        this.install = install;
    }
}
