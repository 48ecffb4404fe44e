/*
 * Base for loaders that read lists from the server a page at a time. Subclasses parse a response
 * body into items and reset their state before a reload. They also record whether the server has
 * more items. A page holds 20 items unless getUpdateItems is overridden.
 */
package jp.synotia.sdk;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * サーバから一覧をページ単位で読み込むモデルの基底クラス
 */
abstract class SquareLoadListBase<T> implements SquareNetwork.APICallHelper {
    /** 1ページの件数 */
    private static final int UPDATE_ITEMS = 20;

    /**
     * Stays false until a subclass sets it.
     */
    private boolean mHasNextItemOnServer = false;

    protected int getUpdateItems() {
        return UPDATE_ITEMS;
    }

    protected void setHasNextItemOnServer(boolean hasNext) {
        mHasNextItemOnServer = hasNext;
    }

    /**
     * 一覧に追加する前にキャッシュなどを初期化します
     * @param isAll 全て読み込み直すならtrue
     */
    protected abstract void reloadSetting(boolean isAll);

    protected abstract ArrayList<T> parseJSON(String string) throws JSONException, ParseException;
}
