/*
 * Reads the bundled asset books_frame.xml with a DOM parser into one Books object that holds the
 * shelf name, the page type and a list of Book entries. prase makes the Books from the <books>
 * element, builds a Book from the attributes of each <book> element, and then attaches that list.
 * Parse failures are printed, and whatever was built so far is returned, which may be null.
 */
package com.hj.bbc.module;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Books{
	
	private String BooksName;
	private String pageBookType;
	
	private List<Book> bookList = new ArrayList<Book>();
	
	public String getBooksName() {
		return BooksName;
	}
	public void setBooksName(String booksName) {
		BooksName = booksName;
	}
	public String getPageBookType() {
		return pageBookType;
	}
	public void setPageBookType(String pageBookTypeString) {
		this.pageBookType = pageBookTypeString;
	}
	public List<Book> getBookList() {
		return bookList;
	}
	public void setBookList(List<Book> bookList) {
		this.bookList = bookList;
	}
	/**
	 * Static factory; the context is used only to reach the app's assets.
	 */
	public static Books prase(Context context){
		Books books =null;
		List<Book> bookList = new ArrayList<Book>();
		
		InputStream is = null;
		// If the asset cannot be opened, the stream stays null and the error is only printed.
		try {
			is = context.getResources().getAssets().open("books_frame.xml");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			db = factory.newDocumentBuilder();
			Document document = db.parse(is);
			Element rootElement = document.getDocumentElement();
			
			
			//books name and page_book_type
			NodeList booksNodes = document.getElementsByTagName("books");
			// When there are several <books> elements, each replaces the previous object, so the
			// last one wins.
			for (int i = 0; i < booksNodes.getLength(); i++) {
				books = new Books();
				Element booksElement = (Element) booksNodes.item(i);
				books.setBooksName(booksElement.getAttribute("book_name"));
				books.setPageBookType(booksElement.getAttribute("page_book_type"));
			}
			//book entries
			NodeList bookNodes = rootElement.getElementsByTagName("book");
			// getElementsByTagName matches <book> at any depth below the root, in document order.
			// An absent attribute yields an empty string, not null.
			for (int i = 0; i < bookNodes.getLength(); i++) {
				Book book = new Book();
				Element bookElement = (Element) bookNodes.item(i);
				book.setName(bookElement.getAttribute("name"));
				book.setDownloadUrl(bookElement.getAttribute("download_url"));
				book.setNeedLogin(bookElement.getAttribute("need_login"));
				book.setStatus(bookElement.getAttribute("status"));
				book.setContentName(bookElement.getAttribute("content_name"));
				book.setBookSize(bookElement.getAttribute("book_size"));
				book.setBookBg(bookElement.getAttribute("book_bg"));
				book.setBookBgGray(bookElement.getAttribute("book_bg_gray"));
				bookList.add(book);
			}
			// Without a <books> element books stays null and null is returned.
			if(books!=null){
				books.setBookList(bookList);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closed after the try so the stream is released whether or not parsing succeeded.
		if(is!=null){
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return books;
	}
}
