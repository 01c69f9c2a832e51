/*
 * Groups several BoardLayout entries under one name with Chinese and English variants. The list
 * starts empty rather than null, so it can be appended to at once.
 */
package com.dranevex.message.boardat.setting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BoardLayoutCollection
{
   public String name = "";
   public String name_CN = "";
   public String name_EN = "";
   public List<BoardLayout> layoutList = new ArrayList<BoardLayout>();

}
