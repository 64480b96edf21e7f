package com.welbenia.goodfeet.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A product category with its products. Built through its setters from the
 * "categories_products" rows or from the database, not by parsing JSON.
 */
public class Category {

    private int id;
    private String name;
    /**
     * Never null: callers add products to getProducts() directly.
     */
    private List<Product> products = new ArrayList<>();

    public Category() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    @Override
    public String toString() {
        return "Category{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", products=" + products.size() +
                '}';
    }
}
