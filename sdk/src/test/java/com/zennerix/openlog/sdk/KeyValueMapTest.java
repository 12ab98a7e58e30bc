/*
 * Checks KeyValueMap from building request URIs to reading values back, mostly on a Pangu Show
 * record whose p and mt are already set.
 */
package com.zennerix.openlog.sdk;

import com.zennerix.openlog.sdk.consts.Sdk;
import com.zennerix.openlog.sdk.mt.Pangu;
import com.zennerix.openlog.sdk.params.PublicParam;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class KeyValueMapTest {
    private static final String DOMAIN = "http://openlog.example";

    private static KeyValueMap show() {
        return new KeyValueMap().setProduction(Production.PANGU).setMt(Pangu.Show.original());
    }

    @Test
    void buildsRequestUriEncodedOrRaw() {
        KeyValueMap map = show();
        map.put(PublicParam.UA, "a b&c");
        // Encoded, a space becomes + and & becomes %26, so a b&c turns into a+b%26c; raw output
        // keeps it as is.
        assertThat(map.createOpenLogRequestUri(DOMAIN))
                .isEqualTo("http://openlog.example/pangu/s.gif?p=pangu&mt=4&ua=a+b%26c");
        assertThat(map.createOpenLogRequestUri(DOMAIN, false))
                .isEqualTo("http://openlog.example/pangu/s.gif?p=pangu&mt=4&ua=a b&c");
        assertThat(Topic.dispatchMtLog(Production.PANGU.getName())).isEqualTo("DISPATCH_LOG_PANGU");
        assertThat(Topic.sourceLog("pangu")).isEqualTo("SOURCE_LOG_PANGU");
        assertThat(Sdk.Mt.of("2")).isEqualTo(Sdk.Mt.Click);
        assertThat(Sdk.Mt.of("17")).isNull();
    }

    @Test
    void customParamReplacesEveryValueOfItsKey() {
        KeyValueMap map = show();
        map.add("tag", "x");
        map.add("tag", "y");
        KeyValueMap custom = new KeyValueMap();
        custom.put("tag", "z z");
        // The custom value replaces both x and y with one tag, encoded as z+z.
        assertThat(map.createOpenLogRequestUri(DOMAIN, custom, true))
                .isEqualTo("http://openlog.example/pangu/s.gif?p=pangu&mt=4&tag=z+z");
    }

    @Test
    void blankProductionThrows() {
        KeyValueMap map = new KeyValueMap();
        map.put(PublicParam.P, " ");
        // A production of only a space counts as missing and makes URI building throw
        // NullPointerException.
        assertThatThrownBy(() -> map.createOpenLogRequestUri(DOMAIN)).isInstanceOf(NullPointerException.class);
    }

    @Test
    void productionAndMtAreSetOnce() {
        KeyValueMap map = show();
        // Once set, p and mt cannot be changed or removed, and removing mt is refused even on an
        // empty map.
        assertThatThrownBy(() -> map.setMt("5")).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> map.remove(PublicParam.P)).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> new KeyValueMap().remove(PublicParam.MT, List.of("4")))
                .isInstanceOf(UnsupportedOperationException.class);

        // putAll leaves the set-once mt at 4 but still replaces ip.
        map.putAll(Map.of(PublicParam.MT, List.of("5"), PublicParam.IP, List.of("1.2.3.4")));
        assertThat(map.getMt()).isEqualTo("4");
        assertThat(map.getIp()).isEqualTo("1.2.3.4");
        map.setIp("5.6.7.8");
        assertThat(map.getIp()).isEqualTo("5.6.7.8");
    }

    public static class Record {
        public String p;
        public int mt;
        public String ua;
    }

    @Test
    void readsBack() {
        KeyValueMap map = show();
        map.add(PublicParam.UA, "first");
        map.add(PublicParam.UA, "second");
        map.put(PublicParam.REFER, " ");

        // Each field takes the first value of its key: ua is first, and the string 4 fills the int
        // mt.
        Record record = map.toSimpleObject(Record.class);
        assertThat(record.p).isEqualTo("pangu");
        assertThat(record.mt).isEqualTo(4);
        assertThat(record.ua).isEqualTo("first");

        // The copy leaves out REFER and has its own value lists, so adding third to it leaves the
        // original's ua unchanged.
        KeyValueMap copy = map.deepCopy(PublicParam.REFER);
        assertThat(copy).doesNotContainKey(PublicParam.REFER);
        copy.add(PublicParam.UA, "third");
        assertThat(map.get(PublicParam.UA)).containsExactly("first", "second");

        // A single space counts as blank but not as empty.
        assertThat(map.defaultIfBlank(PublicParam.REFER, "none")).isEqualTo("none");
        assertThat(map.defaultIfEmpty(PublicParam.REFER, "none")).isEqualTo(" ");
        // An empty value is skipped, while a non-blank one replaces every earlier value.
        map.putIfNotBlank(PublicParam.UA, "");
        assertThat(map.getUa()).isEqualTo("first");
        map.putIfNotBlank(PublicParam.UA, "new");
        assertThat(map.get(PublicParam.UA)).containsExactly("new");
    }
}
