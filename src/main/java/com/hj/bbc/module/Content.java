/*
 * Parses a table-of-contents XML asset, named by the caller, into a Content that holds a title and
 * a list of Topic objects, each with the XmlFragment entries found under it. prase opens the asset
 * and takes the toc title from the <content> element. It then walks every <toc> element and its
 * <fragment> elements, copying their attributes through setters. It returns null when the asset
 * cannot be opened or no <content> element exists; other parse errors are printed and the partial
 * result is returned.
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

public class Content{
	 private String tocTitle;
	 private List<Topic> topicList;
	public String getTocTitle() {
		return tocTitle;
	}
	public void setTocTitle(String tocTitle) {
		this.tocTitle = tocTitle;
	}
	public List<Topic> getTopicList() {
		return topicList;
	}
	public void setTopicList(List<Topic> topicList) {
		this.topicList = topicList;
	}
	public static Content prase(Context context,String contentName){
		Content content =null;
		List<Topic> topicList = new ArrayList<Topic>();
		
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(contentName);
		} catch (IOException e1) {
			e1.printStackTrace();
			// Returning here means the close in the finally below never runs on a null stream.
			return null;
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			db = factory.newDocumentBuilder();
			Document document = db.parse(is);
			Element rootElement = document.getDocumentElement();
			
			//tocTitle
			NodeList contentNodes = document.getElementsByTagName("content");
			// As in the books parser, the last <content> element wins.
			for (int i = 0; i < contentNodes.getLength(); i++) {
				content = new Content();
				Element contentElement = (Element) contentNodes.item(i);
				content.setTocTitle(contentElement.getAttribute("toc_title"));
			}
			//topics
			NodeList topicNodes = rootElement.getElementsByTagName("toc");
			// Each <toc> at any depth becomes one Topic, in document order.
			for (int i = 0; i < topicNodes.getLength(); i++) {
				Topic topic = new Topic();
				List<XmlFragment> fragmentList =new ArrayList<XmlFragment>();
				Element topicElement = (Element) topicNodes.item(i);
				//title
				topic.setTitle(topicElement.getAttribute("title"));
				topic.setTranslate(topicElement.getAttribute("translate"));
				topic.setDescription(topicElement.getAttribute("description"));
				topic.setFragmentList(fragmentList);
				//fragments
				NodeList fragmentNodes = topicElement.getElementsByTagName("fragment");
				for (int j = 0; j < fragmentNodes.getLength(); j++) {
					XmlFragment fragment = new XmlFragment();
					Element fragElement = (Element) fragmentNodes.item(j);
					fragment.setContent(fragElement.getAttribute("content"));
					fragment.setFragmentType(fragElement.getAttribute("fragment_type"));
					fragment.setFileType(fragElement.getAttribute("file_type"));
					fragment.setHeaderImg(fragElement.getAttribute("header_img"));
					fragment.setSound(fragElement.getAttribute("sound"));
					// The fragment's own title attribute becomes the fragment title, separate from
					// the topic title.
					fragment.setFragmentTitle(fragElement.getAttribute("title"));
					fragment.setColorTransLines(fragElement.getAttribute("color_trans_lines"));
					fragmentList.add(fragment);
				}
				topicList.add(topic);
			}
			// Topics are attached only when a <content> element was seen; otherwise they are
			// dropped and null is returned.
			if (content != null) {
				content.setTopicList(topicList);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path after the asset opened, so the stream is closed even after a
			// parse error.
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content;
		
	}
}
