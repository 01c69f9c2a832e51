/*
 * Holds one button layout for a board: display names, board size, button orientation, a background
 * image path and the list of buttons. All of these are public fields with defaults, so an object
 * built empty is usable before JSON mapping or assignment fills it.
 */
package com.dranevex.message.boardat.setting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BoardLayout {
   /**
    * Orientation codes are indexes 0 to 3, not degrees: 90 degrees is stored as 1 and 270 as 3.
    */
   public static final int ORIENTATION_0 = 0;                 //按钮布局方向为正向Normal direction
   public static final int ORIENTATION_90 = 1;                //按钮布局方向为90度
   public static final int ORIENTATION_180 = 2;               //按钮布局方向为180度
   public static final int ORIENTATION_270 = 3;               //按钮布局方向为270度

   public String name = "";
   public String name_CN = "";
   public String name_EN = "";
   /**
    * Defaulting width and height to 1 keeps their ratio defined (1/1) until real sizes are set.
    */
   public float board_width = 1;                   //白板尺寸,长度可任意单位
   public float board_height = 1;                  //白板尺寸,宽度可任意单位
   public int orientation = ORIENTATION_0;         //布局的方向
   //按钮所在的背景图文件路径,可以是jar中相对路径,也可以是外部独立的绝对路径
   public String imagePath = "";
   //按钮记录表
   public ArrayList<BoardButton> buttonList = new ArrayList<BoardButton>();

}
