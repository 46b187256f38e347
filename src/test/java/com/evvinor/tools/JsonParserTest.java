/*
 * Tests for JsonParser. Beans with nested lists are written with camel-case or underscore names
 * and read back from either form. Boolean, float and map fields must appear in the output. Numbers
 * must land in the declared field types, including a field inherited from a superclass. Broken or
 * null input must give null. Shelf and Book are package-private top-level classes, while Named and
 * Meter are public static nested ones, so both kinds of bean class are covered.
 */
package com.evvinor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    /**
     * Two books with 100 and 200 pages and times 1700000000001 and 1700000000002, so the second
     * book differs from the first in every field.
     */
    private static Shelf shelf() {
        Shelf shelf = new Shelf();
        shelf.setShelfName("north");
        List<Book> books = new ArrayList<Book>();
        for (int i = 1; i <= 2; i++) {
            Book book = new Book();
            book.setBookTitle("title " + i);
            book.setPageCount(100 * i);
            book.setPrintedAt(1700000000000L + i);
            books.add(book);
        }
        shelf.setBookList(books);
        return shelf;
    }

    /**
     * Checks only the second book, whose values come from i = 2.
     */
    private static void assertShelf(Shelf shelf) {
        assertEquals("north", shelf.getShelfName());
        assertEquals(2, shelf.getBookList().size());
        assertEquals("title 2", shelf.getBookList().get(1).getBookTitle());
        assertEquals(200, shelf.getBookList().get(1).getPageCount());
        assertEquals(1700000000002L, shelf.getBookList().get(1).getPrintedAt());
    }

    @Test
    public void listOfBeansGoesToJsonAndBackInCamelAndUnderscoreNames() {
        String camel = JsonParser.toJsonString(shelf());
        assertTrue(camel, camel.contains("\"bookList\"") && camel.contains("\"pageCount\":200"));
        // The camel-case output parses back to the same shelf.
        assertShelf(JsonParser.parse(camel, Shelf.class));

        // The true argument switches names to underscores, so bookList becomes book_list, and
        // parse still maps them back to the camel-case fields.
        String underscore = JsonParser.toJsonString(shelf(), true);
        assertTrue(underscore, underscore.contains("\"book_list\"") && underscore.contains("\"page_count\":200"));
        assertShelf(JsonParser.parse(underscore, Shelf.class));
    }

    @Test
    public void booleanFloatAndMapFieldsAreWritten() {
        Meter meter = new Meter();
        meter.setValid(true);
        meter.setRatio(0.5f);
        meter.setTags(Collections.singletonMap("room", "hall"));

        // The checks look for substrings, so they hold whatever order the fields are written in.
        String json = JsonParser.toJsonString(meter);
        assertTrue(json, json.contains("\"valid\":true") && json.contains("\"ratio\":0.5")
                && json.contains("\"tags\":{\"room\":\"hall\"}"));
    }

    @Test
    public void numbersFitTheFieldTypeAndInheritedFieldsAreFilledInANestedClass() {
        // 5 and 3 are plain integers in the text yet must fill Long and Double fields, the ids
        // array must fill a List of Long, and name is declared in Named.
        Meter meter = JsonParser.parse("{\"name\":\"hall\",\"total\":5,\"weight\":3,\"ratio\":0.5,\"ids\":[1,2]}",
                Meter.class);

        assertEquals("hall", meter.getName());
        assertEquals(Long.valueOf(5), meter.getTotal());
        assertEquals(Double.valueOf(3), meter.getWeight());
        // 0.5 is exact in float, so a zero tolerance is enough.
        assertEquals(0.5f, meter.getRatio(), 0f);
        assertEquals(Long.valueOf(2), meter.getIds().get(1));
    }

    @Test
    public void malformedJsonGivesNull() {
        // Truncated JSON gives null rather than an exception.
        assertNull(JsonParser.parse("{\"shelfName\": ", Shelf.class));
        assertNull(JsonParser.parse(null, Shelf.class));
    }

    /**
     * Superclass that holds name, so parsing a Meter must also fill a field declared higher up.
     */
    public static class Named {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Mixes boxed and primitive numbers, a boolean, a list and a map to cover each kind of
     * conversion.
     */
    public static class Meter extends Named {
        private Long total;
        private Double weight;
        private float ratio;
        private boolean valid;
        private List<Long> ids;
        private Map<String, String> tags;

        public Long getTotal() {
            return total;
        }

        public void setTotal(Long total) {
            this.total = total;
        }

        public Double getWeight() {
            return weight;
        }

        public void setWeight(Double weight) {
            this.weight = weight;
        }

        public float getRatio() {
            return ratio;
        }

        public void setRatio(float ratio) {
            this.ratio = ratio;
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public List<Long> getIds() {
            return ids;
        }

        public void setIds(List<Long> ids) {
            this.ids = ids;
        }

        public Map<String, String> getTags() {
            return tags;
        }

        public void setTags(Map<String, String> tags) {
            this.tags = tags;
        }
    }
}

/**
 * Package-private top-level bean holding a list of another such bean.
 */
class Shelf {
    private String shelfName;
    private List<Book> bookList;

    public String getShelfName() {
        return shelfName;
    }

    public void setShelfName(String shelfName) {
        this.shelfName = shelfName;
    }

    public List<Book> getBookList() {
        return bookList;
    }

    public void setBookList(List<Book> bookList) {
        this.bookList = bookList;
    }
}

class Book {
    private String bookTitle;
    private int pageCount;
    private long printedAt;

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public long getPrintedAt() {
        return printedAt;
    }

    public void setPrintedAt(long printedAt) {
        this.printedAt = printedAt;
    }
}
