/*
 * Mutable boolean holder; volatile, so a flag set on one thread is seen by another.
 */
package ru.valvovan.connect;

public class BoolPtr
{
	volatile boolean flag;
}
