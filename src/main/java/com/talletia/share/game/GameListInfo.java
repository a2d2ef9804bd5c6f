/*
 * Supplies the game menu lists, keeping one list per mode in a field that its getter clears and
 * refills on every call, so callers get the same list object back each time. The single-player
 * list always comes back empty. The multi-player list is rebuilt with two entries whose icon and
 * title are looked up by resource name through the stored Context.
 */
package com.talletia.share.game;

import android.content.Context;

import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;
import java.util.List;

public class GameListInfo {
    private final static String TAG = "GameListInfo";
    private GameMenu menuItem;
    private List<GameMenu> singlePlayerGameMenus = new ArrayList<GameMenu>();
    private List<GameMenu> mutliPlayerGameMenus = new ArrayList<GameMenu>();
    private Context mContext;
    public GameListInfo(Context cnt){
        mContext=cnt;
    }
    public List<GameMenu> getSinglePlayerGameMenus(){
        if(singlePlayerGameMenus.size()>0){
            singlePlayerGameMenus.clear();
        }
        ASlog.i(TAG, "singlePlayerGameMenus.size() -->"+singlePlayerGameMenus.size());
        return singlePlayerGameMenus;
    }

    public List<GameMenu> getMutliPlayerGameMenus(){
        if(mutliPlayerGameMenus.size()>0){
            mutliPlayerGameMenus.clear();
        }
        // menuItem is reassigned to a new object before each entry is filled, so the entry added
        // earlier is not overwritten.
        menuItem = new GameMenu();
        //gobang

        menuItem.setIcon(ASresourceUtil.getDrawableId(mContext, "zas_game_gobang"));
        menuItem.setTitle(ASresourceUtil.getStringId(mContext, "zas_game_gobang"));
        menuItem.setInstall(1);
        mutliPlayerGameMenus.add(menuItem);

       //fruit

	menuItem = new GameMenu();
        menuItem.setIcon(ASresourceUtil.getDrawableId(mContext, "zas_game_fruit"));
        menuItem.setTitle(ASresourceUtil.getStringId(mContext, "zas_game_fruit"));
        menuItem.setInstall(1);
        mutliPlayerGameMenus.add(menuItem);

        ASlog.i(TAG, "mutliPlayerGameMenus.size() -->"+mutliPlayerGameMenus.size());
        return mutliPlayerGameMenus;
    }
}
