/*
 * Renders a title in red bold serif on a white canvas of the given size and writes it as a JPEG.
 * The font grows one point at a time until the text's bounds reach the canvas width or height. It
 * then steps back one size, and the text is centred from its measured bounds.
 */
package com.soltevan.platform.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImgUtil {
    /**
     * 标题生成图片
     * @param strTitle 标题名字
     * @param strPath 输出图片路径及文件名
     * @param iWidth 图片宽度
     * @param iHeight 图片高度
     * @return
     */
    public static boolean makeImg(String strTitle,String strPath,int iWidth,int iHeight){
        boolean bResult=false;
        try{
            File file = new File(strPath);
            BufferedImage bi = new BufferedImage(iWidth,iHeight,BufferedImage.TYPE_INT_RGB);//类型指定创建的BufferedImage对象为RGB模式。
            Graphics2D g2 = (Graphics2D) bi.getGraphics();
            g2.setBackground(Color.WHITE);//设置背景为白色
            g2.clearRect(0, 0, iWidth, iHeight);
            g2.setPaint(Color.red);
            FontRenderContext context = g2.getFontRenderContext();
            int iSize=1;
            Font font = new Font("Serif", Font.BOLD, iSize);
            Rectangle2D bounds = font.getStringBounds(strTitle, context);
            //计算字符串宽高能达到图片宽高
            while(bounds.getWidth()<iWidth && bounds.getHeight()<iHeight){
                iSize=iSize+1;
                font = new Font("Serif", Font.BOLD, iSize);
                bounds = font.getStringBounds(strTitle, context);
            }
            //退回到最后一个能放下的字号
            if(iSize>1){
                iSize=iSize-1;
                font = new Font("Serif", Font.BOLD, iSize);
                bounds = font.getStringBounds(strTitle, context);
            }
            double x = (iWidth - bounds.getWidth()) / 2;
            double y = (iHeight - bounds.getHeight()) / 2;
            // getStringBounds measures y from the baseline, so -getY() is the ascent; adding it to
            // the top edge y gives the baseline that drawString expects.
            double ascent = -bounds.getY();
            double baseY = y + ascent;
            g2.setFont(font); // 设置字体
            g2.drawString(strTitle, (int)x, (int)baseY);
            ImageIO.write(bi, "jpg", file);

            // Set only after ImageIO.write returns; any exception is printed and false is
            // returned.
            bResult=true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return bResult;
    }
    public static void main(String[] args) {
        makeImg("标题转图片","d:/teset.jpg",1900,300);
    }
}
