/*
 * Shows sales statistics for the selected shop and refreshes the statistics file of every
 * configured shop through a chain of background downloads. OnRefresh starts the first Download at
 * position 0. Each Download reports back through m_main_thread_handler, which either starts the
 * next shop's download or ends the chain. When the chain ends, the handler closes the progress
 * dialog, rebuilds the list with fillItems and shows the collected errors. m_currDownload,
 * m_download and m_error are the state shared between these steps, so OnRefresh must reset them
 * before the first start.
 */
package ru.valvovan.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

public class Valvovan extends Activity {

	private Preferences m_preferences;
	private String m_error;
	private int m_currDownload;
	private Download m_download;
	private String m_fileID;
	private String m_filePassword;
	
	/**
	 * Reads three bundle keys: "interrupted", "result" and "error". A failed step adds its error
	 * to m_error and the chain continues, and a successful step also continues. Only the step at
	 * position getCount() - 1 ends the chain; with three shops, the reply for position 2 closes
	 * the dialog.
	 */
	final Handler m_main_thread_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			Bundle bundle = msg.getData();
			// A cancelled download ends the whole chain at once and shows only its own error, not
			// the ones collected earlier.
			if (bundle.getBoolean("interrupted")) {
				dismissDialog(IDD_PROGRESS);
				fillItems();
				messageBox(bundle.getString("error"));
			} else
			if (!bundle.getBoolean("result")) {
				// Добавляем сообщение в очередь ошибок.
				if ("" == m_error)
					m_error = bundle.getString("error");
				else
					m_error += "; " + bundle.getString("error");
				// Если еще остались файлы для обновления
				if (m_currDownload < m_preferences.getCount() - 1) {
					// То вызываем повторное обновление
					m_currDownload++;
					// Each step gets a new Download bound to this same handler, so its reply
					// arrives here again; the visible position is mapped to the stored index
					// before reading the id and password.
					m_download = new Download(m_main_thread_handler);
					m_download.m_fileID = m_preferences.getFileID(m_preferences.visibleIndexToIndex(m_currDownload));
					m_download.m_filePassword = m_preferences.getPassword(m_preferences.visibleIndexToIndex(m_currDownload));
					m_download.start();
				} else {
					// в противном случае - просто выводим ошибки
					dismissDialog(IDD_PROGRESS);
					fillItems();
					messageBox(m_error);
				}
			} else {
				// появился новый файл
				// если не последний......
				if (m_currDownload < m_preferences.getCount() - 1) {
					// то надо закачать остальные
					m_currDownload++;
					m_download = new Download(m_main_thread_handler);
					m_download.m_fileID = m_preferences.getFileID(m_preferences.visibleIndexToIndex(m_currDownload));
					m_download.m_filePassword = m_preferences.getPassword(m_preferences.visibleIndexToIndex(m_currDownload));
					m_download.start();
				} else {
					// все файлы скачаны, теперь
					// надо отобразить
					dismissDialog(IDD_PROGRESS);
					// The list shows only the current shop, even though every shop's file was
					// fetched.
					fillItems();
					if ("" != m_error)
						messageBox(m_error);
				}
			}
		}
	};
	/**
	 * Dialog ids passed to showDialog and checked in onCreateDialog.
	 */
	private static final int IDD_PROGRESS = 0;
	private static final int IDM_SHOP = 104;
	private static final int IDM_ABOUT = 103;
	private static final int IDM_SETTINGS = 102;
	private static final int IDM_REFRESH = 101;
	private static final int IDD_ERROR = 1;
	/**
	 * Request code that onActivityResult checks to know the settings screen has returned.
	 */
	private static final int SETTINGS_ACTIVITY = 6546;

	public void messageBox(String msg) {
		// onCreateDialog reads the text from m_error, so this replaces any error list collected by
		// the handler.
		m_error = msg;
		// Диалог кэшируется, поэтому пересоздаем его с новым текстом
		removeDialog(IDD_ERROR);
		showDialog(IDD_ERROR);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Автообновление при запуске без сохраненного
		// состояния означает, что все запускается
		// с нуля. В противном случае он просто
		// восстанавливает текущий магазин и остальное.
		boolean restored = savedInstanceState != null;
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_valvovan);
		m_preferences = new Preferences();
		m_preferences.Load(this);
		// restored is true only when there is saved state. In that case the selected shop is
		// restored, and the automatic refresh below is skipped.
		if (restored)
			m_preferences.m_current = savedInstanceState.getInt("current_shop_number");
		fillItems();
		// Stays -1 until OnRefresh starts a chain at position 0.
		m_currDownload = -1;
		if (m_preferences.m_autoRefresh && !restored)
			OnRefresh();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate, where it also stops the automatic refresh.
		outState.putInt("current_shop_number", m_preferences.m_current);
	}

	/**
	 * Parses "<fileID>.xml" into Statistics and binds the "name" and "qty" keys to the row views.
	 * Returns false, leaving the list as it was, when the current shop has no file id or parsing
	 * fails.
	 */
	private boolean fillItems() {
		boolean result = false;
		Statistics stat = new Statistics();
		StrPtr error = new StrPtr();
		Worker worker = new Worker();
		if ("" != m_preferences.getFileID() && worker.parse(m_preferences.getFileID() + ".xml", stat, error)) {
			setTitle(m_preferences.getName());
			// Each add goes to position 0, so the final order is the daily row with its date, then
			// the weekly row, the monthly row, a blank row, and then the goods.
			stat.goods.add(0, new GoodItem("", ""));
			stat.goods.add(0, new GoodItem("За месяц", stat.monthly));
			stat.goods.add(0, new GoodItem("За неделю", stat.weekly));
			stat.goods.add(0, new GoodItem("За " + stat.date, stat.daily));
			ListAdapter adapter = new SimpleAdapter(this, stat.goods,
					R.layout.activity_valvovan, new String[] { "name", "qty" },
					new int[] { R.id.name, R.id.quantity });
			ListView goods_list = findViewById(R.id.goods_list);
			goods_list.setAdapter(adapter);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void switchShop(int item) {
		// Переключаемся на выбранный магазин
		m_preferences.m_current = m_preferences.visibleIndexToIndex(item);
		if (!fillItems())
			messageBox("Не удалось прочитать файл статистики продаж. Возможные причины:\r\n"+
				"- Неверный идентификатор в настройках программы\r\n" +
				"-Из-за плохой связи программа не смогла полностью скачать файл статистики из интернета\r\n" +
				"- Статистика продаж еще ни разу не была выгружена из программы на большом компьютере");
	}

	public void showShopsMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Выберите магазин");
		// Names are listed in visible order so the click position passed to switchShop lines up
		// with them.
		CharSequence[] names = new CharSequence[m_preferences.getCount()];
		for (int i = 0; i < m_preferences.getCount(); i++)
			names[i] = m_preferences.getName(m_preferences.visibleIndexToIndex(i));
		builder.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switchShop(item);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Preferences are reloaded whatever resultCode is, but the list is not rebuilt here.
		if (requestCode == SETTINGS_ACTIVITY)
			m_preferences.Load(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.IDM_REFRESH:
				OnRefresh();
				break;
			case R.id.IDM_SETTINGS: {
				Intent intent = new Intent();
				intent.setClass(this, Settings.class);
				startActivityForResult(intent, SETTINGS_ACTIVITY);
				break;
			}
			case R.id.IDM_SHOP:
				showShopsMenu();
				break;
			case R.id.IDM_ABOUT:
				Intent intent = new Intent();
				intent.setClass(this, About.class);
				startActivity(intent);
				break;
		}
		// Every item is reported as handled, including ids that match no case.
		return true;
	}

	public void OnRefresh() {
		// With no shops configured, a hint is shown and no download starts.
		if (m_preferences.getCount() == 0)
			messageBox("Пожалуйста, укажите в настройках ваш Идентификатор и Пароль. " +
					"Узнать их вы можете, перейдя на программу Тирика-Магазин " +
					"на большом компьютере и выбрав пункт меню Файл|Настройки|Коннект");
		else {
			// Must be reset before start: the handler appends to m_error and compares
			// m_currDownload with the shop count.
			m_error = "";
			m_currDownload = 0;
			m_download = new Download(m_main_thread_handler);
			m_download.m_fileID = m_preferences.getFileID(m_preferences.visibleIndexToIndex(m_currDownload));
			m_download.m_filePassword = m_preferences.getPassword(m_preferences.visibleIndexToIndex(m_currDownload));
			m_download.start();
			// The handler dismisses this dialog when the chain ends or is interrupted.
			showDialog(IDD_PROGRESS);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == IDD_PROGRESS) {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Обновление статистики продаж через Интернет...");
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(true);
			// Cancelling sends an empty message to the download's interrupt handler. The dialog
			// closes without waiting for a reply.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface canceledDialog) {
					// m_download always holds the latest step, so cancelling stops the download
					// that is running now.
					Message message = m_download.m_interrupt_handler.obtainMessage();
					m_download.m_interrupt_handler.sendMessage(message);
				}
			});
		} else
		if (IDD_ERROR == id && null != m_error && m_error.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(m_error);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
		}
		return dialog;
	}
}
