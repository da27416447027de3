package jaltadex.news;

/** The articles of one tag: listed as kategorie lists those of a category. */
public class tag extends kategorie {
}
