/*
 * Holds up to five shop slots (file ID, password, display name) read from the default shared
 * preferences, plus the auto-refresh option and the selected slot. Load resets the arrays and
 * reads the keys for each slot. It then names each configured slot from its parsed "<id>.xml"
 * file, or gives it a numbered fallback, and selects the first configured slot. A slot counts as
 * configured only when both its ID and its password are non-empty.
 */
package ru.valvovan.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences
{ 
    public int          m_current;
    private String[]    m_fileIDs;
    private String[]    m_Passwords;
    private String[]    m_Names;
    public Boolean		m_autoRefresh;
    
    public void Load(Context context)
    {
    	Reset();
    
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        m_autoRefresh = prefs.getBoolean("refresh_on_start", false);
        
        //////////////////////////////////SHOP 0
        m_fileIDs[0]    = prefs.getString("file_id", "");
        m_Passwords[0]  = prefs.getString("file_password", "");
        m_Names[0]      = "";
        
        //////////////////////////////////SHOP 1
        m_fileIDs[1]    = prefs.getString("file_id_1", "");
        m_Passwords[1]  = prefs.getString("file_password_1", "");
        m_Names[1]      = "";
        
        //////////////////////////////////SHOP 2
        m_fileIDs[2]    = prefs.getString("file_id_2", "");
        m_Passwords[2]  = prefs.getString("file_password_2", "");
        m_Names[2]      = "";
        
        //////////////////////////////////SHOP 3
        m_fileIDs[3]    = prefs.getString("file_id_3", "");
        m_Passwords[3]  = prefs.getString("file_password_3", "");
        m_Names[3]      = "";
        
        //////////////////////////////////SHOP 4
        m_fileIDs[4]    = prefs.getString("file_id_4", "");
        m_Passwords[4]  = prefs.getString("file_password_4", "");
        m_Names[4]      = "";
        
        // order counts the configured slots seen so far and gives 1-based fallback numbers. With
        // slots 0 and 3 configured, slot 3 becomes "Магазин №2" if its XML yields no name.
        int order = -1;
		StrPtr error = new StrPtr();
		// One Statistics object is reused for every slot, and only its name field is read here.
		Statistics statistics = new Statistics();
		Worker worker = new Worker();
        for(int i = 0; i < 5; i++)
        {
        	if(!isEmpty(i))
        	{
        		order++;    		
        		// Читаем статистику магазина что бы получить его имя
				if(worker.parse(m_fileIDs[i] + ".xml", statistics, error))
				{
					m_Names[i] = statistics.name;
				}
                
				if(m_Names[i].isEmpty())
				{
					m_Names[i] = String.format("Магазин №%d", order + 1);
				}
        	}        	
        }        
        
		//Автоматически установили текущим первый рабочий магазин
        for(int i = 0; i < 5; i++)
        {
        	if(!isEmpty(i))
        	{
        		// If no slot is configured, m_current stays -1 from Reset, and the getters without
        		// arguments return "".
        		m_current = i;
        		break;
        	}
        }
    }
    
    public boolean isEmpty(int index)
    {
    	// Needs Load first, because after Reset alone the entries are null.
    	return m_fileIDs[index].isEmpty() || m_Passwords[index].isEmpty();
    }
    
    public void Reset()
    {
        m_current		= -1;
        m_fileIDs		= new String[5];
        m_Passwords		= new String[5];
        m_Names			= new String[5];
    }

    public String getFileID(int index)
    {
    	// Indexes outside 0..4, including the unselected value -1, give "" instead of throwing.
    	return ((index < 0) || (index > 4)) ? "" : m_fileIDs[index];
    }
    
    public String getPassword(int index)
    {
    	return ((index < 0) || (index > 4)) ? "" : m_Passwords[index];
    }

    public String getName(int index)
    {
    	return ((index < 0) || (index > 4)) ? "" : m_Names[index];
    }
        
    public String getName()
    {
    	return getName(m_current);
    }
    
    public String getPassword()
    {
    	return getPassword(m_current);
    }

    public String getFileID()
    {
    	return getFileID(m_current);
    }
    
    /**
     * Maps a position among the configured slots to a slot index. With slots 1 and 3 configured,
     * order 1 returns 3. An order beyond the configured count returns -1.
     */
    public int visibleIndexToIndex(int order)
    {
    	int visible = -1;
    	for(int i = 0; i < 5; i++)
    	{
    		if(!isEmpty(i))
    		{
    			visible++;
    		}
    		if(visible == order)
    		{
    			return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * Number of slots that have both an ID and a password set.
     */
    public int getCount()
    {
    	int count = 0;
    	for(int i = 0; i < 5; i++)
        {
        	if(!isEmpty(i))
        	{
        		count++;
        	}
        }
    	return count;
    }
}
