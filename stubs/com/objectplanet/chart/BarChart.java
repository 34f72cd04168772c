/*
 * Plain stand-in for the ObjectPlanet bar chart renderer (no such renderer can be had).
 * It draws the sample values of each series as vertical bars, side by side per sample,
 * on a java.awt BufferedImage: background, optional title on top, value axis from 0 to
 * the range set (or to the largest value), bars in the sample colours. It hands on to
 * java.awt only.
 */
package com.objectplanet.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class BarChart {

    private int sampleCount;
    private final List<double[]> series = new ArrayList<double[]>();
    private Color[] sampleColors = {Color.gray};
    private Color background = Color.white;
    private String title;
    private double range;

    public void setSampleCount(int count) {
        sampleCount = count;
    }

    public void setSampleValues(int serie, double[] values) {
        while (series.size() <= serie) {
            series.add(new double[0]);
        }
        series.set(serie, values);
    }

    /** Colours of the samples, used in turn. */
    public void setSampleColors(Color[] colors) {
        sampleColors = colors;
    }

    public void setBackground(Color color) {
        background = color;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Upper end of the value axis (the chart has one value axis, whatever the index). */
    public void setRange(int axis, double max) {
        range = max;
    }

    public Image getImage(int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.black);
        int top = 4;
        if (title != null) {
            top += g.getFontMetrics().getHeight();
            g.drawString(title, 4, top - 4);
        }
        double max = range;
        if (max <= 0) {
            for (double[] v : series) {
                for (double x : v) {
                    max = Math.max(max, x);
                }
            }
        }
        int left = 4;
        int bottom = height - 4;
        g.drawLine(left, bottom, width - 4, bottom);
        g.drawLine(left, top, left, bottom);
        if (sampleCount > 0 && series.size() > 0 && max > 0) {
            double slot = (width - 8.0) / sampleCount;
            double bar = slot * 0.8 / series.size();
            for (int i = 0; i < sampleCount; i++) {
                g.setColor(sampleColors[i % sampleColors.length]);
                for (int s = 0; s < series.size(); s++) {
                    double[] v = series.get(s);
                    if (i < v.length && v[i] > 0) {
                        int h = (int) Math.round(Math.min(v[i], max) / max * (bottom - top));
                        int x = (int) Math.round(left + i * slot + slot * 0.1 + s * bar);
                        g.fillRect(x, bottom - h, Math.max(1, (int) bar), h);
                    }
                }
            }
        }
        g.dispose();
        return img;
    }
}
