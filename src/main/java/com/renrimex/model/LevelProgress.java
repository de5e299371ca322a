/*
 * Holds one puzzle slot's progress (grid columns, rows and score) and keeps it in the shared
 * preferences as a single string under prefKey. The constructor reads that string back or falls
 * back to defaults. save writes the string and also copies the values onto the app's currently
 * selected item, so the in-memory and stored copies agree.
 */
package com.renrimex.model;

import com.renrimex.UIApplication;

import java.io.Serializable;

public class LevelProgress implements Serializable {

    public int slotId;
    public String prefKey;
    public int columns;
    public int score;
    public String title;
    public String imagePath;
    public int rows;

    public LevelProgress(int slotId, String prefKey, String title, String imagePath) {
        this.slotId = slotId;
        this.prefKey = prefKey;
        this.title = title;
        this.imagePath = imagePath;

        String savedGame  = UIApplication.preferences.getString(this.prefKey, null);
        if (savedGame != null){
            // The stored format is columns|score|rows, so "5|120|5" gives columns 5, score 120 and
            // rows 5; the pipe is escaped because split takes a regex.
            String[] saved = savedGame.split("\\|");
            columns = Integer.parseInt(saved[0]);
            score = Integer.parseInt(saved[1]);
            rows = Integer.parseInt(saved[2]);
        }else{
            // With nothing saved, the slot starts as a 4 by 4 grid with score 0.
            columns = 4;
            rows = 4;
            score = 0;
        }

    }

    public void save(int columns, int score, int rows){

        // The values are copied to the selected item only when one is set, so saving still works
        // with no selection.
        if (UIApplication.selectedPuzzleItem != null){
            UIApplication.selectedPuzzleItem.columns = columns;
            UIApplication.selectedPuzzleItem.score = score;
            UIApplication.selectedPuzzleItem.rows = rows;
        }


        StringBuilder saveString = new StringBuilder();
        saveString.append(columns);
        saveString.append("|");
        saveString.append(score);
        saveString.append("|");
        saveString.append(rows);

        UIApplication.preferencesEditor.putString(prefKey, saveString.toString());
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        UIApplication.preferencesEditor.apply();
    }
}
