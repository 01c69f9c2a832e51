/*
 * Describes one sound to play on the board: a music name plus two flags. One flag refuses
 * overlapping plays; the other lets a new play cut off the current one. The MUSIC_ constants are
 * ready-made names for use as musicName. The class only stores these values and holds no playback
 * logic. Fields are public and also reachable through bean-style getters and setters, so either
 * route reads and writes the same state.
 */
package com.dranevex.message.boardat.setting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BoardMusic
{
   //不需要加前缀，定义的声音文件已经加了前缀
   public static final String MUSIC_RING = "dranevex.music.boardat.RING";//通话拨号音
   public static final String MUSIC_BOOT = "dranevex.music.boardat.BOOT";//上课铃声

   public static final String MUSIC_SWITCH = "dranevex.music.boardat.SWITCH";//带有水波扩散效果的提示音
   public static final String MUSIC_CLICK_LOGO = "dranevex.music.boardat.CLICK_LOGO";//单击标题LOG0提示音

   public static final String MUSIC_COLOR_RED = "dranevex.music.boardat.COLOR_RED";//选择红色
   public static final String MUSIC_COLOR_BLUE = "dranevex.music.boardat.COLOR_BLUE";//选择蓝色
   public static final String MUSIC_COLOR_BLACK = "dranevex.music.boardat.COLOR_BLACK";//选择黑色

   public static final String MUSIC_CLEAR = "dranevex.music.boardat.CLEAR";//黑板擦，清空按钮
   public static final String MUSIC_SUCCESS = "dranevex.music.boardat.SUCCESS";//导航按钮
   public static final String MUSIC_PAGEUP = "dranevex.music.boardat.PAGEUP";//翻页向上
   public static final String MUSIC_PAGEDOWN = "dranevex.music.boardat.PAGEDOWN";//翻页向下
   public static final String MUSIC_ERROR = "dranevex.music.boardat.ERROR";//错误

   public static final String MUSIC_SAVE = "dranevex.music.boardat.SAVE";//拍照和保存
   public static final String MUSIC_USB_INSERT = "dranevex.music.boardat.USB_INSERT";//USB接口插入
   public static final String MUSIC_USB_REMOVE = "dranevex.music.boardat.USB_REMOVE";//USB接口移除
   public static final String MUSIC_WORKING_MODE_INTERNET = "dranevex.music.boardat.WORKING_MODE_INTERNET";//联网连接
   public static final String MUSIC_WORKING_MODE_USB = "dranevex.music.boardat.WORKING_MODE_USB";//USB连接
   public static final String MUSIC_WORKING_MODE_BLUETOOTH = "dranevex.music.boardat.WORKING_MODE_BLUETOOTH";//蓝牙连接

   //定义的音乐名字,其中name参数从资源文件中获取对应文件的名字,可指定后缀
   public String musicName;
   //是否同时只允许播一次,如果不允许的情况下一个声音播放的时候,会忽略再次播放的要求,直到播放这个声音的最后一个为止
   public boolean singlePlay = false;
   //是否可以被打断,如果可以被打断会先终止正播放的声音,再播自己,没有播放的直接播放自己
   public boolean interruptable = false;

   /**
    * Leaves musicName null and both flags false, giving Jackson an object it can build before
    * setting fields.
    */
   public BoardMusic()
   {
   }

   /**
    * Equivalent to the three-argument form called with false, false, which matches the field
    * defaults.
    */
   public BoardMusic(String musicName)
   {
      this.musicName = musicName;
      this.singlePlay = false;
      this.interruptable = false;
   }

   /**
    * Copies all three values unchanged, with no check that musicName is non-null or names an
    * existing sound.
    */
   public BoardMusic(String musicName, boolean singlePlay, boolean interruptable)
   {
      this.musicName = musicName;
      this.singlePlay = singlePlay;
      this.interruptable = interruptable;
   }

   /**
    * Each accessor reads or writes its public field directly, with no validation.
    */
   public String getMusicName()
   {
      return musicName;
   }

   public void setMusicName(String musicName)
   {
      this.musicName = musicName;
   }

   public boolean isSinglePlay()
   {
      return singlePlay;
   }

   public void setSinglePlay(boolean singlePlay)
   {
      this.singlePlay = singlePlay;
   }

   public boolean isInterruptable()
   {
      return interruptable;
   }

   public void setInterruptable(boolean interruptable)
   {
      this.interruptable = interruptable;
   }

}
