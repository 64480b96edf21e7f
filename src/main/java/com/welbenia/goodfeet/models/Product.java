package com.welbenia.goodfeet.models;

/**
 * Serves two uses, each filling its own fields through the setters: a product page (categoryID
 * and HTML content) and a fitted product in the exit questionnaire (category, style, size).
 */
public class Product {

    private int categoryID;
    private String content;
    private String category;
    private String style;
    private String size;

    public Product() {

    }

    public int getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return "Product{" +
                "categoryID=" + categoryID +
                ", category='" + category + '\'' +
                ", style='" + style + '\'' +
                ", size='" + size + '\'' +
                '}';
    }
}
