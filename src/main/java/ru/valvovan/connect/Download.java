/*
 * Background thread that downloads one sales statistics file, decrypts it to "<id>.xml", parses it
 * and posts the outcome to the main-thread handler. Each stage runs only if the previous one
 * succeeded. The interrupt flag is checked between stages, so a cancel ends the run with an
 * interrupted message. Error text comes back from the worker through a StrPtr. m_fileID and
 * m_filePassword must be set before start().
 */
package ru.valvovan.connect;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class Download extends Thread
{
	public String             m_fileID;
	public String             m_filePassword;
    private BoolPtr           m_interrupted = new BoolPtr();
    
    public static final int STATE_STOPPED = 0;
    public static final int STATE_RUNNING = 1;

	Download(Handler main_thread_handler)
	{
		m_interrupted.flag = false;
		m_main_thread_handler = main_thread_handler;
	}

	@Override
	public void run()
	{
		StrPtr error = new StrPtr();
		StrPtr dummy = new StrPtr();
		Worker worker = new Worker();
		boolean download_OK;
		// The whole URL is lowercased. An ID "AbC" is fetched from ".../abc", while local files
		// keep the name "AbC".
		String url = "http://downloads.example/connect/" + m_fileID;
		url = url.toLowerCase();
		
		// The flag object itself is passed, so the worker shares it. A failed download is reported
		// as a download error even if the flag is set.
		download_OK = worker.download(url ,m_fileID, m_interrupted, error);
		if(!download_OK)
		{
			report(false, "Не удалось скачать файл статистики продаж: " + error.text);			
		}
		else if(m_interrupted.flag)
		{
			report(false, "Операция прервана пользователем");
		}
		else
		{
			boolean decrypt_OK = worker.decrypt(m_filePassword, m_fileID, m_fileID + ".xml", error);
			if(!decrypt_OK)
			{
				// The delete outcome goes into dummy and is ignored, so a failed cleanup does not
				// change the reported error.
				worker.delete(m_fileID, dummy);
				report(false, "Не удалось расшифровать файл статистики продаж: " + error.text);
			}
			else
			{
				worker.delete(m_fileID, dummy);
				if(m_interrupted.flag)
				{
					report(false, "Операция прервана пользователем");
				}
				else
				{
					Statistics statistics = new Statistics();
					boolean parse_OK = worker.parse(m_fileID + ".xml", statistics, error);
					if(!parse_OK)
					{
						worker.delete(m_fileID + ".xml", dummy);
						report(false, "Не удалось прочитать файл статистики продаж. Возможные причины:\r\n" +
									  "- Неверный идентификатор в настройках программы\r\n" +
									  "-Из-за плохой связи программа не смогла полностью скачать файл статистики из интернета\r\n" +
									  "- Статистика продаж еще ни разу не была выгружена из программы на большом компьютере\r\n" +
									  "\r\n" +
									  "Текст ошибки Android: "  + error.text);
					}
					else
					{
						if(m_interrupted.flag)
						{
							report(false, "Операция прервана пользователем");
						}
						else
						{
							report(true, "", statistics.name);
						}
					}
				}
			}
		}
	}

    /**
     * Any message it receives, whatever its content, sets the volatile flag that run() checks
     * between stages.
     */
    final Handler m_interrupt_handler = new Handler()
    {    	
        @Override
        public void handleMessage(Message msg)
        {
        	m_interrupted.flag = true;
        }
    };	
	
	private Handler m_main_thread_handler;
	
	/**
	 * The receiver reads the keys "result", "error", "name" and "interrupted" from the message data.
	 */
	private void report(boolean result, String error, String name)
	{
        Message msg = m_main_thread_handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("result", result);
        b.putString("error", error);
        b.putString("name", name);
        // Holds the flag's value when the message is built, so the receiver can tell a cancel from
        // other failures.
        b.putBoolean("interrupted", m_interrupted.flag);
        msg.setData(b);
        m_main_thread_handler.sendMessage(msg);
	}
	
    private void report(boolean result, String error)
    {
    	// Failure reports carry an empty shop name.
    	report(result, error, "");
    }	
}
