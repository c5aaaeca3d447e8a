/*
 * Holds the cipher state between calls: setKey must run first and resets the keystream, and each
 * decrypt call goes on from where the last one stopped, so a buffer split over several calls
 * decrypts the same as one call.
 */
package ru.valvovan.connect;

/**
 * The RC4 stream cipher. Encrypting and decrypting are the same operation.
 */
public class RC4
{
	private int[] m_state = new int[256];
	private int m_x;
	private int m_y;

	public void setKey(byte[] key)
	{
		for (int i = 0; i < 256; i++)
			m_state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// The key must not be empty, since i % key.length divides by its length.
			j = (j + m_state[i] + (key[i % key.length] & 0xff)) & 0xff;
			swap(i, j);
		}
		m_x = 0;
		m_y = 0;
	}

	public void decrypt(byte[] in, int inOffset, byte[] out, int outOffset, int length)
	{
		for (int i = 0; i < length; i++)
		{
			m_x = (m_x + 1) & 0xff;
			m_y = (m_y + m_state[m_x]) & 0xff;
			swap(m_x, m_y);
			out[outOffset + i] = (byte) (in[inOffset + i] ^ m_state[(m_state[m_x] + m_state[m_y]) & 0xff]);
		}
	}

	private void swap(int i, int j)
	{
		int t = m_state[i];
		m_state[i] = m_state[j];
		m_state[j] = t;
	}
}
