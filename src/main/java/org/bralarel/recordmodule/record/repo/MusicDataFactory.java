/*
 * Returns the built-in track list, each URL being the base URL read at call time plus a numbered
 * file name; the list is fixed-size, so adding or removing throws.
 */
package org.bralarel.recordmodule.record.repo;

import java.util.*;

import org.bralarel.recordmodule.record.bean.MusicBean;
import org.bralarel.recordmodule.record.utils.ConstValues;

public class MusicDataFactory {

    public static List<MusicBean> getMusicBeanList() {
        return Arrays.asList(
                new MusicBean(1, "轻快", ConstValues.musicBaseUrl + "1.mp3", 200),
                new MusicBean(2, "舒缓", ConstValues.musicBaseUrl + "2.mp3", 0),
                new MusicBean(3, "动感", ConstValues.musicBaseUrl + "3.mp3", 120));
    }
}
