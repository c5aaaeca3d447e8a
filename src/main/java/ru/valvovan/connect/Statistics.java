/*
 * Holds the values read from one statistics file: daily, weekly and monthly strings, shop name,
 * date, message and goods rows. reset clears every field except name.
 */
package ru.valvovan.connect;

import java.util.ArrayList;

public class Statistics
{
	public String daily;
	public String weekly;
	public String monthly;
	public String name;
	
	public String date;
	public String message;
	public ArrayList<GoodItem> goods;

	public Statistics()
	{ 
		goods = new ArrayList<GoodItem>();
	}
	
	public void reset()
	{
		date = "";
		daily = "";
		weekly = "";
		monthly = "";
		message = "";
		goods.clear();
	}
}
