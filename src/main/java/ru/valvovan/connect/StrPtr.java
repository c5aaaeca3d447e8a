/*
 * Mutable string holder used as an out-parameter for error text.
 */
package ru.valvovan.connect;

public class StrPtr
{
	public String text;
}
