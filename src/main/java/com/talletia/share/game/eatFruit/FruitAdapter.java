/*
 * Builds a fixed set of 25 fruit tiles and draws each one as an image whose background tint shows
 * its state. The constructor fills the static FruitItem list with FruitEntity records. Each record
 * gets a string ID and a drawable ID, both looked up by resource name through ASresourceUtil, and
 * starts with check and win false. Because the list is static, it is shared by every adapter
 * instance and by any code that flips those flags. getView reads the flags each time it binds a
 * position, so a changed entry shows its new tint the next time that position is drawn. Inflated
 * rows are reused through a FruitHolder kept in the view tag.
 */
package com.talletia.share.game.eatFruit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;
import java.util.List;

public class FruitAdapter extends BaseAdapter {
    /**
     * Kept so getView can resolve layout and view IDs by name long after construction.
     */
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Shared by all instances and emptied by every constructor, so building a second adapter
     * resets the check and win flags of all 25 entries, including those the first adapter is
     * showing. Positions 0 to 24 follow the order of the add calls below.
     */
    public static final List<FruitEntity> FruitItem = new ArrayList<FruitEntity>();

    /**
     * Fixed for the adapter's lifetime; decides which of the two tints a checked tile gets for a
     * given win value.
     */
    private boolean isap = false;

    public FruitAdapter(Context context, boolean isap) {
        this.mContext = context;
        this.isap = isap;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without this clear, each new adapter would append another 25 entries to the shared list,
        // and getCount would keep growing.
        FruitItem.clear();

        // Every entry follows the same pattern: name and image IDs resolved by resource name, and
        // both flags false, so each tile starts untinted.
        FruitEntity fruitOBJ1 = new FruitEntity();
        fruitOBJ1.fruit_name = ASresourceUtil.getStringId(context,
                "zas_xigua");
        fruitOBJ1.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_xigua");
        fruitOBJ1.check = false;
        fruitOBJ1.win = false;
        FruitItem.add(fruitOBJ1);

        FruitEntity fruitOBJ2 = new FruitEntity();
        fruitOBJ2.fruit_name = ASresourceUtil.getStringId(
                context, "zas_youzi");
        fruitOBJ2.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_youzi");
        fruitOBJ2.check = false;
        fruitOBJ2.win = false;
        FruitItem.add(fruitOBJ2);

        FruitEntity fruitOBJ3 = new FruitEntity();
        fruitOBJ3.fruit_name = ASresourceUtil.getStringId(context,
                "zas_tao");
        fruitOBJ3.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_tao");
        fruitOBJ3.check = false;
        fruitOBJ3.win = false;
        FruitItem.add(fruitOBJ3);

        FruitEntity fruitOBJ4 = new FruitEntity();
        fruitOBJ4.fruit_name = ASresourceUtil.getStringId(context,
                "zas_shiliu");
        fruitOBJ4.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_shiliu");
        fruitOBJ4.check = false;
        fruitOBJ4.win = false;
        FruitItem.add(fruitOBJ4);

        FruitEntity fruitOBJ5 = new FruitEntity();
        fruitOBJ5.fruit_name = ASresourceUtil.getStringId(context,
                "zas_yezi");
        fruitOBJ5.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_yezi");
        fruitOBJ5.check = false;
        fruitOBJ5.win = false;
        FruitItem.add(fruitOBJ5);

        FruitEntity fruitOBJ6 = new FruitEntity();
        fruitOBJ6.fruit_name = ASresourceUtil.getStringId(context,
                "zas_yangtao");
        fruitOBJ6.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_yangtao");
        fruitOBJ6.check = false;
        fruitOBJ6.win = false;
        FruitItem.add(fruitOBJ6);

        FruitEntity fruitOBJ7 = new FruitEntity();
        fruitOBJ7.fruit_name = ASresourceUtil.getStringId(context,
                "zas_yingtao");
        fruitOBJ7.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_yingtao");
        fruitOBJ7.check = false;
        fruitOBJ7.win = false;
        FruitItem.add(fruitOBJ7);

        FruitEntity fruitOBJ8 = new FruitEntity();
        fruitOBJ8.fruit_name = ASresourceUtil.getStringId(context,
                "zas_shanzha");
        fruitOBJ8.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_shanzha");
        fruitOBJ8.check = false;
        fruitOBJ8.win = false;
        FruitItem.add(fruitOBJ8);

        FruitEntity fruitOBJ9 = new FruitEntity();
        fruitOBJ9.fruit_name = ASresourceUtil.getStringId(context,
                "zas_lizhi");
        fruitOBJ9.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_lizhi");
        fruitOBJ9.check = false;
        fruitOBJ9.win = false;
        FruitItem.add(fruitOBJ9);

        FruitEntity fruitOBJ10 = new FruitEntity();
        fruitOBJ10.fruit_name = ASresourceUtil.getStringId(context,
                "zas_liulian");
        fruitOBJ10.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_liulian");
        fruitOBJ10.check = false;
        fruitOBJ10.win = false;
        FruitItem.add(fruitOBJ10);

        FruitEntity fruitOBJ11 = new FruitEntity();
        fruitOBJ11.fruit_name = ASresourceUtil.getStringId(context,
                "zas_huolongguo");
        fruitOBJ11.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_huolongguo");
        fruitOBJ11.check = false;
        fruitOBJ11.win = false;
        FruitItem.add(fruitOBJ11);

        FruitEntity fruitOBJ12 = new FruitEntity();
        fruitOBJ12.fruit_name = ASresourceUtil.getStringId(context,
                "zas_hamigua");
        fruitOBJ12.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_hamigua");
        fruitOBJ12.check = false;
        fruitOBJ12.win = false;
        FruitItem.add(fruitOBJ12);

        FruitEntity fruitOBJ13 = new FruitEntity();
        fruitOBJ13.fruit_name = ASresourceUtil.getStringId(context,
                "zas_caomei");
        fruitOBJ13.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_caomei");
        fruitOBJ13.check = false;
        fruitOBJ13.win = false;
        FruitItem.add(fruitOBJ13);

        FruitEntity fruitOBJ14 = new FruitEntity();
        fruitOBJ14.fruit_name = ASresourceUtil.getStringId(context,
                "zas_mugua");
        fruitOBJ14.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_mugua");
        fruitOBJ14.check = false;
        fruitOBJ14.win = false;
        FruitItem.add(fruitOBJ14);

        FruitEntity fruitOBJ15 = new FruitEntity();
        fruitOBJ15.fruit_name = ASresourceUtil.getStringId(context,
                "zas_mihoutao");
        fruitOBJ15.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_mihoutao");
        fruitOBJ15.check = false;
        fruitOBJ15.win = false;
        FruitItem.add(fruitOBJ15);

        FruitEntity fruitOBJ16 = new FruitEntity();
        fruitOBJ16.fruit_name = ASresourceUtil.getStringId(context,
                "zas_mangguo");
        fruitOBJ16.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_mangguo");
        fruitOBJ16.check = false;
        fruitOBJ16.win = false;
        FruitItem.add(fruitOBJ16);

        FruitEntity fruitOBJ17 = new FruitEntity();
        fruitOBJ17.fruit_name = ASresourceUtil.getStringId(context,
                "zas_putao");
        fruitOBJ17.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_putao");
        fruitOBJ17.check = false;
        fruitOBJ17.win = false;
        FruitItem.add(fruitOBJ17);

        FruitEntity fruitOBJ18 = new FruitEntity();
        fruitOBJ18.fruit_name = ASresourceUtil.getStringId(context,
                "zas_xing");
        fruitOBJ18.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_xing");
        fruitOBJ18.check = false;
        fruitOBJ18.win = false;
        FruitItem.add(fruitOBJ18);

        FruitEntity fruitOBJ19 = new FruitEntity();
        fruitOBJ19.fruit_name = ASresourceUtil.getStringId(context,
                "zas_lizi");
        fruitOBJ19.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_lizi");
        fruitOBJ19.check = false;
        fruitOBJ19.win = false;
        FruitItem.add(fruitOBJ19);

        FruitEntity fruitOBJ20 = new FruitEntity();
        fruitOBJ20.fruit_name = ASresourceUtil.getStringId(context,
                "zas_ningmeng");
        fruitOBJ20.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_ningmeng");
        fruitOBJ20.check = false;
        fruitOBJ20.win = false;
        FruitItem.add(fruitOBJ20);

        FruitEntity fruitOBJ21 = new FruitEntity();
        fruitOBJ21.fruit_name = ASresourceUtil.getStringId(context,
                "zas_boluo");
        fruitOBJ21.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_boluo");
        fruitOBJ21.check = false;
        fruitOBJ21.win = false;
        FruitItem.add(fruitOBJ21);

        FruitEntity fruitOBJ22 = new FruitEntity();
        fruitOBJ22.fruit_name = ASresourceUtil.getStringId(context,
                "zas_chengzi");
        fruitOBJ22.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_chengzi");
        fruitOBJ22.check = false;
        fruitOBJ22.win = false;
        FruitItem.add(fruitOBJ22);

        FruitEntity fruitOBJ23 = new FruitEntity();
        fruitOBJ23.fruit_name = ASresourceUtil.getStringId(context,
                "zas_pingguo");
        fruitOBJ23.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_pingguo");
        fruitOBJ23.check = false;
        fruitOBJ23.win = false;
        FruitItem.add(fruitOBJ23);

        FruitEntity fruitOBJ24 = new FruitEntity();
        fruitOBJ24.fruit_name = ASresourceUtil.getStringId(context,
                "zas_xiangjiao");
        fruitOBJ24.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_xiangjiao");
        fruitOBJ24.check = false;
        fruitOBJ24.win = false;
        FruitItem.add(fruitOBJ24);

        FruitEntity fruitOBJ25 = new FruitEntity();
        fruitOBJ25.fruit_name = ASresourceUtil.getStringId(context,
                "zas_li");
        fruitOBJ25.fruit_img = ASresourceUtil.getDrawableId(context,
                "zas_fruit_li");
        fruitOBJ25.check = false;
        fruitOBJ25.win = false;
        // Last entry, at position 24.
        FruitItem.add(fruitOBJ25);
    }

    /**
     * Plain mutable record for one tile. As a non-static inner class it can only be created
     * through an adapter instance, as the constructor does.
     */
    public class FruitEntity {
        /**
         * String resource ID; getView never reads it, it only draws fruit_img.
         */
        public int fruit_name;
        public int fruit_img;
        /**
         * When false the tile is drawn transparent and win is ignored; when true, win together
         * with isap picks the tint.
         */
        public boolean check;
        public boolean win;

    }

    /**
     * Returns 25 after construction, since the constructor clears the list and then adds exactly
     * 25 entries.
     */
    public int getCount() {
        return FruitItem.size();
    }

    /**
     * Returns the position boxed as an Integer rather than the FruitEntity, so a caller wanting
     * the entity must look it up in FruitItem by that index.
     */
    public Object getItem(int position) {
        return position;
    }

    /**
     * The ID is the position itself, which stays stable because the list order never changes after
     * construction.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        FruitHolder holder;
        // Inflates and looks up the ImageView only for a new row and caches it in the tag.
        // Recycled rows skip findViewById and reuse the holder.
        if (convertView == null) {
            // Inflating with a null parent means the item root's own layout parameters are not
            // applied.
            convertView = mInflater.inflate(ASresourceUtil.getLayoutId(mContext,
                    "zas_game_fruit_item"), null);
            holder = new FruitHolder();
            holder.data_img = (ImageView) convertView.findViewById(ASresourceUtil.getId(mContext,"zas_game_fruit_item_img"));
            convertView.setTag(holder);
        } else {
            holder = (FruitHolder) convertView.getTag();
        }
        // The image is set on every bind because a recycled row may still show a different fruit.
        holder.data_img.setImageResource(FruitItem.get(position).fruit_img);
        // Checked items are tinted by whether the win belongs to this side (AP or client)
        if(FruitItem.get(position).check == true){
            // The tint is 0x80E13D1C when win equals isap and 0x80A527A1 otherwise. For example,
            // win true with isap false falls to the inner else and gives 0x80A527A1, and win false
            // with isap false gives 0x80E13D1C.
            if(FruitItem.get(position).win == true){
                if(isap == true){
                holder.data_img.setBackgroundColor(0x80E13D1C);
                }else{
                    holder.data_img.setBackgroundColor(0x80A527A1);
                }
            }else{
                if(isap == true){
                holder.data_img.setBackgroundColor(0x80A527A1);
                }else{
                    holder.data_img.setBackgroundColor(0x80E13D1C);
                }
            }
        }else{
            // The explicit transparent reset is needed because a recycled row may still carry the
            // tint of a checked tile it showed before.
            holder.data_img.setBackgroundColor(0x00000000);
        }

        return convertView;
    }

    /**
     * Holds the row's ImageView so rebinding a recycled row costs no view lookup.
     */
    class FruitHolder {
        private ImageView data_img;
    }
}
