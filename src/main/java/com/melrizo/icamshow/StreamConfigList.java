/*
 * Turns the camera's stream configs into a resolution list for one format. The constructor drains
 * the iterator, keeps the configs with that format keyed by keyOf, and sorts them by ascending
 * pixel area. It then derives a lookup map and a names array in the same order. Configs that share
 * format, width and height collapse into one, the last one seen, and indexOfConfig maps a config
 * back to its position by key.
 */
package com.melrizo.icamshow;

import com.melrizo.camera.StreamConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

//세팅중에 StreamConfig => Resolution목록을 작성하기 위해서 사용
public class StreamConfigList {
    private Iterator<StreamConfig> configIterator;
    private List<StreamConfig> configList;
    private HashMap<String, StreamConfig> configMap;
    private String[] names;

    public HashMap<String, StreamConfig> getConfigMap() {
        return configMap;
    }

    public String[] getNames() {
        return names;
    }


    /**
     * Order matters: buildMapByFormat consumes the iterator, and the later steps all work from the
     * sorted list. An iterator with no matching configs gives an empty list, map and names array.
     */
    public StreamConfigList(Iterator<StreamConfig> configIter, int format) {
        configIterator = configIter;
        HashMap<String, StreamConfig> pickSetting = buildMapByFormat(format);
        configList = sortByArea(pickSetting);
        configMap = toMap(configList);
        names = namesOf(configList);
    }


    //pick resolutionInfo with given format
    private HashMap<String, StreamConfig> buildMapByFormat(int format) {
        HashMap<String, StreamConfig> streamMap = new HashMap<String, StreamConfig>();
        while (configIterator.hasNext()) {
            StreamConfig ssc = configIterator.next();

            if (ssc.format == format) {
                streamMap.put(keyOf(ssc), ssc);
            }
        }
        return streamMap;
    }

    private List<StreamConfig> sortByArea(HashMap<String, StreamConfig> hm) {
        List<StreamConfig> list = new ArrayList<StreamConfig>(hm.values());

        // Sort the list
        // sort ascendant preview size
        // use Comparator , interface to compare if idxA is bigger than
        // idxB
        Collections.sort(list, new Comparator<StreamConfig>() {
            public int compare(StreamConfig idxA, StreamConfig idxB) {
                return compareArea(idxA, idxB);
            }

            // Sorts ascending by width times height, so 320x240 (76,800) comes before 640x480
            // (307,200). Configs with equal area keep the order of the HashMap values, which is
            // unspecified.
            public int compareArea(StreamConfig confA, StreamConfig confB) {
                return (confA.height * confA.width)
                        - (confB.height * confB.width);
            }
        });
        return list;
    }

    private HashMap<String, StreamConfig> toMap(List<StreamConfig> l) {
        HashMap<String, StreamConfig> hm = new HashMap<String, StreamConfig>();
        for (StreamConfig sc : l) {
            hm.put(keyOf(sc), sc);
        }
        return hm;
    }

    /**
     * The names are the keyOf strings in sorted order, so the names array and the list share
     * indices.
     */
    private String[] namesOf(List<StreamConfig> l) {
        String[] m = new String[l.size()];
        int i = 0;
        for (StreamConfig sc : l) {
            m[i] = keyOf(sc);
            i++;
        }
        return m;
    }

    /**
     * Matches by key rather than by identity, so a different object with the same format and size
     * is found. Returns -1 when nothing matches.
     */
    public int indexOfConfig(StreamConfig c) {
        int ret = -1;

        if (configList == null) {
            return ret;
        }
        final String cKey = keyOf(c);
        for (StreamConfig c2 : configList) {
            String cKey2 = keyOf(c2);
            if (cKey.equals(cKey2)) {
                ret = configList.indexOf(c2);
                break;
            }
        }

        return ret;
    }

    /**
     * For example, width 640 and height 480 give the format string followed by " 640x480".
     */
    public static String keyOf(StreamConfig c) {
        String formatString = StreamConfig.getFormatString(c.format);
        return formatString + " " + c.width + "x" + c.height;
    }
}
