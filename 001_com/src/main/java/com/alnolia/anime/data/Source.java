/*
 * Serializable playback source with its episodes, plus helpers that turn the source name into an
 * icon and a string resource. getDrawable derives a drawable name from the part of name before its
 * last dot and falls back to a default icon, while getResIdOfName compares name against each known
 * SourceHost host.
 */
package com.alnolia.anime.data;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.alnolia.anime.R;
import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.source.SourceHosts.SourceHost;
import com.alnolia.anime.support.ToastUtils;
import com.alnolia.anime.support.AppUtils;

import java.io.Serializable;

public class Source implements Serializable {
    private static final long serialVersionUID = 2L;
    public String name;
    public Episode[] episodes;
    // 播放类型
    public int playMode;

    /**
     * 视频来源是否支持下载
     */
    public boolean downloadable;

    public Drawable getDrawable(Resources resources) {
        //取文件名前缀
        String prefix = name.substring(0, name.lastIndexOf("."));
        String pkgName = AppUtils.getPackageName(KankanApplication.instance);
        int resId = ToastUtils.getResourceId(pkgName + ".R.drawable." + prefix);
        Drawable drawable;
        try {
            drawable = resources.getDrawable(resId);
        } catch (Resources.NotFoundException ex) {
            drawable = resources.getDrawable(ToastUtils.getResourceId(pkgName + ".R.drawable."
                    + "kankan"));
        }

        // Bounds are set to the drawable's intrinsic size so the returned drawable can be drawn
        // without the caller sizing it.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        return drawable;
    }

    public int getResIdOfName() {
        int nameResId = R.string.source_unknown;

        // The comparison is exact and case-sensitive, unlike Movie's source lookup; a name that
        // matches no host keeps source_unknown.
        if (name.equals(SourceHost.YOUKU.getHost())) {
            nameResId = R.string.source_youku;
        } else if (name.equals(SourceHost.TENCENT.getHost())) {
            nameResId = R.string.source_tencent;
        } else if (name.equals(SourceHost.IQIYI.getHost())) {
            nameResId = R.string.source_iqiyi;
        } else if (name.equals(SourceHost.SOHU.getHost())) {
            nameResId = R.string.source_sohu;
        } else if (name.equals(SourceHost.LETV.getHost())) {
            nameResId = R.string.source_letv;
        } else if (name.equals(SourceHost.TUDOU.getHost())) {
            nameResId = R.string.source_tudo;
        } else if (name.equals(SourceHost.KANKAN.getHost())) {
            nameResId = R.string.source_kankan;
        } else if (name.equals(SourceHost.PPTV.getHost())) {
            nameResId = R.string.source_pptv;
        }

        return nameResId;
    }
}
