/*
 * Checks DtsDestTypeEnum lookup by code and its display text.
 */
package kd.bos.dts.enmu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class DtsDestTypeEnumTest {

    @Test
    void fromFindsByExactCode() {
        assertSame(DtsDestTypeEnum.MONGODB, DtsDestTypeEnum.from("mongodb"));
        // The match is case sensitive, and a null code gives null rather than an error.
        assertNull(DtsDestTypeEnum.from("MongoDB"));
        assertNull(DtsDestTypeEnum.from(null));
    }

    @Test
    void valueComesFromTheBundleElseTheDefaultText() {
        // the test bundle bos-dts-log.properties holds DtsDestTypeEnum_1 only
        assertEquals("Business database", DtsDestTypeEnum.BUSINESSDB.getValue());
        // FULLTEXT has no bundle entry, so its built-in text is expected.
        assertEquals("全文索引(elasticsearch)", DtsDestTypeEnum.FULLTEXT.getValue());
    }
}
