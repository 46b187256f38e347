package com.evvinor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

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
        assertShelf(JsonParser.parse(camel, Shelf.class));

        String underscore = JsonParser.toJsonString(shelf(), true);
        assertTrue(underscore, underscore.contains("\"book_list\"") && underscore.contains("\"page_count\":200"));
        assertShelf(JsonParser.parse(underscore, Shelf.class));
    }

    @Test
    public void malformedJsonGivesNull() {
        assertNull(JsonParser.parse("{\"shelfName\": ", Shelf.class));
        assertNull(JsonParser.parse(null, Shelf.class));
    }
}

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
