/*
 * Plain holder for one blog entry's title, date, author and link strings.
 */
package com.talvetix.template;

public class BlogItem {
	String title;
	String date;
	String author;
	String link;
}
