package org.bralarel.recordmodule.record.repo;

import java.util.ArrayList;
import java.util.List;

import org.bralarel.recordmodule.record.bean.MusicBean;
import org.bralarel.recordmodule.record.utils.ConstValues;

/**
 * The tracks offered in the music popup, served from ConstValues.musicBaseUrl.
 */
public class MusicDataFactory {

    public static List<MusicBean> getMusicBeanList() {
        List<MusicBean> list = new ArrayList<>();
        list.add(new MusicBean(1, "轻快", ConstValues.musicBaseUrl + "1.mp3", 200));
        list.add(new MusicBean(2, "舒缓", ConstValues.musicBaseUrl + "2.mp3", 0));
        list.add(new MusicBean(3, "动感", ConstValues.musicBaseUrl + "3.mp3", 120));
        return list;
    }
}
