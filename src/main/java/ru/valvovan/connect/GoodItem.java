/*
 * One goods row stored as a string map: the name under key "name" and the quantity under key
 * "qty".
 */
package ru.valvovan.connect;

import java.util.HashMap;

public class GoodItem extends HashMap<String, String>
{
	private static final long serialVersionUID = 1L;
	
	static public final String Name     = "name";	
	static public final String Quantity = "qty";
	
	public GoodItem(String name, String quantity)
	{
		super.put(Name, name);
		super.put(Quantity, quantity);
	}
}
