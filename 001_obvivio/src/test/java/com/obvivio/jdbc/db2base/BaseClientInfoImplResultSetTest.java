/*
 * Builds two client info entries, makes a BaseClientInfoImplResultSet from them, and then adds a
 * third entry. Reading the rows shows four columns (name, maximum length, default value,
 * description), a null for column 5, and only the two entries present when the result set was
 * made.
 */
package com.obvivio.jdbc.db2base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BaseClientInfoImplResultSetTest {

    static BaseClientInfo info(String name, Integer maxLen, String def, String description) {
        BaseClientInfo i = new BaseClientInfo();
        i.name = name;
        i.maxLen = maxLen;
        i.defaultValue = def;
        i.description = description;
        return i;
    }

    @Test
    void listsClientInfoProperties() throws Exception {
        BaseClientInfos infos = new BaseClientInfos();
        infos.add(info("ApplicationName", 32, "", "The application's name"));
        infos.add(info("ClientUser", 16, null, "The user of the client"));
        BaseClientInfoImplResultSet rs = new BaseClientInfoImplResultSet(infos);
        // It is missing from the expected text, so the rows are fixed when the result set is made.
        infos.add(info("Late", 1, null, "added after the result set was made"));

        StringBuilder sb = new StringBuilder();
        while (rs.next()) {
            for (int col = 1; col <= 4; col++)
                sb.append(rs.getData(col, 0).getObject()).append(col < 4 ? "|" : "\n");
            assertNull(rs.getData(5, 0));
            assertEquals(BaseData.INTEGER, rs.getData(2, 0).getType());
        }
        // An empty default prints as nothing, while a null default prints as "null".
        assertEquals("ApplicationName|32||The application's name\nClientUser|16|null|The user of the client\n",
            sb.toString());
        assertFalse(rs.next());
    }
}
