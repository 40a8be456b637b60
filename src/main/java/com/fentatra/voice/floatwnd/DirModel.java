/*
 * Plain holder for one directory's name, id and entry count.
 */
package com.fentatra.voice.floatwnd;

public class DirModel {
    public String name;
    public int count;
    public int id;

    public DirModel(String name, int id, int count){
        this.name = name;
        this.count = count;
        this.id = id;
    }

}
