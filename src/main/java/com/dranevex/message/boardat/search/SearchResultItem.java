/*
 * A plain Jackson bean of public fields; JSON properties it lacks are ignored when reading.
 */
package com.dranevex.message.boardat.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One search hit: type 1 a snapshot, 2 a label, 3 a group (as SearchDao fills it).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResultItem {
	public String id;
	public int type;
	public String name;
	public String name_pinyin;
	public String description;
}
