/*
 * Holds the layout settings passed to WaterFallView.setup(). The constructor sets only the width
 * and column count and keeps the other defaults.
 */
package com.veldelin.waterfall;

public class WaterfallConfig {

    public int columnCount = 3;

    public int pageSize = 30;

    public int maxItems = 10000;

    public int itemWidth;
    
    public int loadThreshold = 200;
    
    public WaterfallConfig(int itemWidth, int columnCount){
        this.itemWidth = itemWidth;
        this.columnCount = columnCount;
    }
}
