/*
 * File helpers working in one folder, "Valvovan", under external storage: they save text, download
 * a URL into a file, decrypt one file into another, rename and delete files, and parse an XML
 * sales file into a Statistics object. Each public method rebuilds the folder path itself, and the
 * methods share no fields. They are linked only by the file names the caller passes in. Every
 * method returns true on success, and on failure returns false with a message in the caller's
 * StrPtr, so the caller must check the boolean before trusting the text.
 */
package ru.valvovan.connect;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Worker {

	/*
	 * Записывает строку данных в файл в папке приложения. При успехе в
	 * resultOfExecution оставляет полный путь к файлу. Если возникла ошибка, то
	 * возвращает false и текст ошибки
	 */
	public boolean save(String fileName, String dataToWrite,
			StrPtr resultOfExecution) {
		try {
			File route = new File(Environment.getExternalStorageDirectory(),
					"Valvovan");
			// The folder is created on demand here. Parse, rename, delete and decrypt instead fail
			// when it is absent.
			if (!route.exists()) {
				if (!route.mkdirs()) {
					resultOfExecution.text = "Не могу создать нужных папок. Возможно, на вашем телефоне нет свободного места для хранения данных программы";
					return false;
				}
			}
			File dataFile = new File(route, fileName);
			// Any old file is removed so that the FileWriter below starts from an empty file.
			if (dataFile.exists()) {
				dataFile.delete();
			}
			dataFile.createNewFile();
			// The path is stored before writing. An IOException after this point therefore gets ":
			// message" appended to the path. An earlier one gets it appended to whatever text the
			// caller had left in the StrPtr.
			resultOfExecution.text = dataFile.getAbsolutePath();
			FileWriter wr = new FileWriter(dataFile);
			wr.append(dataToWrite);
			wr.flush();
			wr.close();
		} catch (IOException e) {
			resultOfExecution.text += ": " + e.getMessage();
			return false;
		}

		return true;
	}

	/*
	 * Пытается разобрать файл с данными по статистике продаж. Если возникла
	 * ошибка в любом месте, то возвращает false и описание ошибки, если файл
	 * разобран удачно - возвращает true и данные пишет в свойства полученного
	 * параметра.
	 */
	public boolean parse(String fileName, Statistics statisticsEntity,
			StrPtr resultOfExecution) {
		// The entity is cleared first, so a failure part-way through leaves only the fields and
		// goods read before the error.
		statisticsEntity.reset();
		try {
			File route = new File(Environment.getExternalStorageDirectory(),
					"Valvovan");
			if (!route.exists()) {
				resultOfExecution.text = "В телефоне нет необходимых папок и файлов со статистикой продаж. Пожалуйста, нажмите кнопку Обновить в верхней части окна";
				return false;
			}
			File dataFile = new File(route, fileName);
			// An empty file counts as missing, so a zero-length result from an interrupted
			// download gets the same "press Refresh" advice.
			if (!dataFile.exists() || dataFile.length()==0) {
				resultOfExecution.text = "Файл статистики продаж не найден: "
						+ dataFile.getAbsolutePath()
						+ ". Пожалуйста, нажмите кнопку Обновить в верхней части окна. Если это не поможет, выберите в программе Тирика-Магазин на большом компьютере пункт меню Файл|Настройки|Коннект и нажмите кнопку <Выгрузить статистику сейчас>";
				return false;
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// If the parser rejects these features, the exception is swallowed and parsing
			// continues with the factory defaults.
			try {
				// запрещаю загрузку внешних сущностей из скачанного файла
				dbf.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				dbf.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
			} catch (ParserConfigurationException e) {
				// парсер не поддерживает эти настройки
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(dataFile);
			doc.getDocumentElement().normalize();
			// All five attributes come from the first sales_statistics element. If that element is
			// absent, item(0) is null and the cast dereference ends in the Throwable branch. A
			// missing attribute yields an empty string.
			statisticsEntity.name = ((Element) doc
					.getElementsByTagName("sales_statistics").item(0))
					.getAttribute("name");
			statisticsEntity.date = ((Element) doc
					.getElementsByTagName("sales_statistics").item(0))
					.getAttribute("date");
			statisticsEntity.daily = ((Element) doc
					.getElementsByTagName("sales_statistics").item(0))
					.getAttribute("daily");
			statisticsEntity.weekly = ((Element) doc
					.getElementsByTagName("sales_statistics").item(0))
					.getAttribute("weekly");
			statisticsEntity.monthly = ((Element) doc
					.getElementsByTagName("sales_statistics").item(0))
					.getAttribute("monthly");
			// Goods are matched by tag name anywhere in the document, not only under
			// sales_statistics, and are appended in document order.
			NodeList nodeList = doc.getElementsByTagName("good");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node currentNode = nodeList.item(i);
				if (Node.ELEMENT_NODE == currentNode.getNodeType()) {
					Element element = (Element) currentNode;
					String name = element.getAttribute("name");
					// The DOM parser has already decoded one level of entities, so these
					// replacements decode a second level. For example, file text "A&amp;quot;B"
					// becomes "A&quot;B" and then A"B. &amp; is replaced last, so "&amp;lt;" ends
					// as "&lt;" rather than "<".
					name = name.replace("&quot;", "\"");
					name = name.replace("&lt;", "<");
					name = name.replace("&gt;", ">");
					name = name.replace("&amp;", "&");
					String count = element.getAttribute("quantity");
					statisticsEntity.goods.add(new GoodItem(name, count));
				}
			}
		} catch (SAXParseException e1) {
			resultOfExecution.text = e1.getMessage();
			return false;
		} catch (SAXException e2) {
			resultOfExecution.text = e2.getMessage();
			return false;
		} catch (Throwable e3) {
			resultOfExecution.text = e3.getMessage();
			return false;
		}
		return true;
	}

	/*
	 * Пытается скачать файл с данными по статистике продаж. Если возникла
	 * ошибка в любом месте, то возвращает false и описание ошибки, если файл
	 * скачан удачно - возвращает true
	 */
	public boolean download(String url, String fileName,
			BoolPtr userBreakFlagPointer, StrPtr resultOfExecution) {
		// проверяю, все ли нужные папки я создал
		File route = new File(Environment.getExternalStorageDirectory(),
				"Valvovan");
		if (!route.exists()) {
			if (!route.mkdirs()) {
				resultOfExecution.text = "Не могу создать нужных папок. Возможно, на вашем телефоне нет свободного места для хранения данных программы";
				return false;
			}
		}
		// удаляю файл со статистикой продаж, если получится, то из папки
		// приложения
		if (userBreakFlagPointer.flag) {
			resultOfExecution.text = "Операция прервана пользователем";
			return false;
		}
		File statFile = new File(route, fileName);
		if (statFile.exists()) {
			// The old file is deleted before the connection opens, so a failed or cancelled
			// download never leaves the previous statistics in place.
			statFile.delete();
		}
		// закачиваю файл по указанному адресу
		if (userBreakFlagPointer.flag) {
			resultOfExecution.text = "Операция прервана пользователем";
			return false;
		}
		int lengthofData = 0;
		// The start time is taken before the URL opens, so connection time counts toward the 60000
		// ms limit.
		long startTime = System.currentTimeMillis();
		URL my_url;
		InputStream reader = null;
		FileOutputStream writer = null;
		byte[] buffer;
		try {
			my_url = new URL(url);
			reader = my_url.openStream();
			if (userBreakFlagPointer.flag) {
				resultOfExecution.text = "Операция прервана пользователем";
				return false;
			}
			// The output file is created only after the stream opens. A bad URL or refused
			// connection therefore leaves no file at all.
			writer = new FileOutputStream(statFile.getAbsolutePath());
			buffer = new byte[10240];
			try {
				if (userBreakFlagPointer.flag) {
					resultOfExecution.text = "Операция прервана пользователем";
					return false;
				}
				// ошибка чтения (например, обрыв связи) - это ошибка скачивания
				lengthofData = reader.read(buffer);
				// read returns -1 at end of stream, which ends the loop. Bytes are written before
				// the timeout and cancel checks, so an early return leaves a partial file behind.
				while (lengthofData > 0) {
					writer.write(buffer, 0, lengthofData);
					// The timeout is checked only after a read returns. A read that blocks for a
					// long time is not cut short by this check.
					if (System.currentTimeMillis() - startTime > 60000) {
						resultOfExecution.text = "Операция скачивания файла статистики заняла больше минуты и была прервана по таймауту";
						return false;
					}
					if (userBreakFlagPointer.flag) {
						resultOfExecution.text = "Операция прервана пользователем";
						return false;
					}
					lengthofData = reader.read(buffer);
				}
			} catch (IOException e) {
				resultOfExecution.text = "Ошибка исполнения IOException";
				return false;
			}
		} catch (MalformedURLException e) {
			resultOfExecution.text = "Ошибка исполнения MalformedURLException";
			return false;
		} catch (IOException e) {
			resultOfExecution.text = "Ошибка исполнения IOException";
			return false;
		} finally {
			// The finally block runs on every return inside the try, including timeout and cancel,
			// so both streams are closed on each path.
			try {
				if (writer != null)
					writer.close();
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				// ошибка при закрытии потоков не меняет результат скачивания
			}
		}
		return true;
	}

	/*
	 * переименовать файл. Если возникла ошибка в любом месте, то возвращает
	 * false и описание ошибки
	 */
	public boolean rename(String oldName, String newName,
			StrPtr resultOfExecution) {
		File route = new File(Environment.getExternalStorageDirectory(),
				"Valvovan");
		if (!route.exists()) {
			resultOfExecution.text = "На вашем телефоне нет места для хранения файлов этого приложения";
			return false;
		}
		File oldFile = new File(route, oldName);
		if (!oldFile.exists()) {
			resultOfExecution.text = "Внутренняя ошибка программы: Нет файла для переименования";
			return false;
		}
		File newFile = new File(route, newName);
		if (newFile.exists()) {
			// The target is removed first so that renameTo does not meet an existing file. If
			// deletion fails, the old file is left untouched.
			if (!newFile.delete()) {
				resultOfExecution.text = "Внутренняя ошибка программы: Не могу удалить старую версию файла при переименовании";
				return false;
			}
		}
		if (!oldFile.renameTo(newFile)) {
			resultOfExecution.text = "Внутренняя ошибка программы: Не могу переименовать файл";
			return false;
		}
		return true;
	}

	/*
	 * удаляет файл. Если возникла ошибка в любом месте, то возвращает false и
	 * описание ошибки в строковом указателе
	 */
	public boolean delete(String fileName, StrPtr resultOfExecution) {
		File route = new File(Environment.getExternalStorageDirectory(),
				"Valvovan");
		if (!route.exists()) {
			resultOfExecution.text = "не найдена папка для хранения файлов этого приложения";
			return false;
		}
		File data = new File(route, fileName);
		// A missing file is reported as success without touching resultOfExecution.text.
		if (!data.exists()) {
			// файла уже нет - это не ошибка
			return true;
		}
		if (!data.delete()) {
			resultOfExecution.text = "Не могу удалить файл " + data.getAbsolutePath();
			return false;
		}
		return true;
	}
	/*
	 * расшифровывает файл статистики и записывает результат в другой файл
	 */

	public boolean decrypt(String pass, String fileName, String fileOutName,
			StrPtr resultOfExecution) {
		// Преобразую строку пароля в байты
		byte[] passbytes = PassToBytes(pass);
		// получаю исходный зашифрованный файл статистики
		File route = new File(Environment.getExternalStorageDirectory(),
				"Valvovan");
		if (!route.exists()) {
			resultOfExecution.text = "На вашем телефоне нет места для хранения файлов этого приложения";
			return false;
		}
		File dataFile = new File(route, fileName);
		if (!dataFile.exists()) {
			resultOfExecution.text = "Нет файла для расшифровки";
			return false;
		}
		// получаю выходной расшифрованный файл статистики
		File decryptedFile = new File(route, fileOutName);
		// The old output is deleted because RandomAccessFile in "rw" mode does not truncate. A
		// longer previous file would otherwise keep its tail bytes after the new content.
		if (decryptedFile.exists()) {
			if (!decryptedFile.delete()) {
				resultOfExecution.text = "Не могу удалить старую версию файла при расшифровке";
				return false;
			}
		}
		// читаю исходный файл статистики в байты
		byte[] cryptedContent = new byte[(int) dataFile.length()];
		try {
			RandomAccessFile fileToReadBytes = new RandomAccessFile(
					dataFile.getAbsolutePath(), "r");
			fileToReadBytes.read(cryptedContent);
			fileToReadBytes.close();
		} catch (IOException e) {
			resultOfExecution.text = "Не удалось прочитать зашифрованный файл: "
					+ e.getMessage();
			return false;
		}
		RC4 coder = new RC4();
		// Input and output are the same length, and the coder is keyed with the 16 bytes from
		// PassToBytes before decrypt runs over the full length.
		byte[] decryptedContent = new byte[(int) dataFile.length()];
		// Настраиваю кодировщик
		coder.setKey(passbytes);

		// расшифровываю байты
		coder.decrypt(cryptedContent, 0, decryptedContent, 0,
				(int) dataFile.length());
		// пишу расшифрованный файл статистики
		try {
			RandomAccessFile fileToWriteBytes = new RandomAccessFile(
					decryptedFile.getAbsolutePath(), "rw");
			fileToWriteBytes.write(decryptedContent);
			fileToWriteBytes.close();
		} catch (IOException e1) {
			resultOfExecution.text = " удалось записать расшифрованный файл: "
					+ e1.getMessage();
			return false;
		}
		return true;
	}

	/* Преобразует строку пароля в байты */
	private byte[] PassToBytes(String password) {
		// The key is always 16 bytes. Bytes not filled by the password stay zero.
		byte[] result = new byte[16];
		for (int i = 0; i < result.length; i++) {
			result[i] = 0;
		}
		String temp = "";
		int resultIndex = 0;
		// Dashes are skipped, and the remaining characters are taken in pairs as hexadecimal bytes
		// until 16 bytes are filled. For example, "0A-1B" gives 0x0A, 0x1B and then fourteen
		// zeros. An odd trailing character is ignored.
		for (int i = 0; i < password.length() && resultIndex < result.length; i++) {
			if ('-' != password.charAt(i)) {
				temp += password.charAt(i);
				if (2 == temp.length()) {
					try {
						// A pair such as "ZZ" fails to parse. It still uses up one key position,
						// which is set to 0, so later pairs keep their positions.
						int hex = Integer.parseInt(temp, 16);
						result[resultIndex] = (byte) hex;
						temp = "";
						resultIndex++;
					} catch (NumberFormatException e) {
						temp = "";
						result[resultIndex++] = 0;
					}
				}
			}
		}
		return result;
	}
}
