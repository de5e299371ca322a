/*
 * Mutable column and row pair with setters, visible only inside the model package.
 */
package com.renrimex.model;

class Offset {
    int column;
    int row;

    public Offset(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public void setRow(int row) {
        this.row = row;
    }


}
