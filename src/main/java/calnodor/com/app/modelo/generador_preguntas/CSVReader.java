/*
 * Reads a whole stream as windows-1252 text and splits each line on the separator, one array per
 * line in order. read closes the stream, so it gives its rows only once per instance.
 */
package calnodor.com.app.modelo.generador_preguntas;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CSVReader {

	InputStream inputStream;
	String separador;

	public CSVReader(InputStream pInputStream, String pSeparador) {
		inputStream = pInputStream;
		this.separador = pSeparador;
	}

	public List<String[]> read() {
		List<String[]> resultList = new ArrayList<String[]>();
		try {

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream, "windows-1252"));

			String csvLine;
			while ((csvLine = reader.readLine()) != null) {
				// split takes the separator as a regular expression and drops trailing empty
				// fields: "a;b;;" gives two fields.
				String[] row = csvLine.split(separador);
				resultList.add(row);
			}
		}

		catch (IOException e) {
			throw new RuntimeException("Error in reading CSV file:" + e);
		}

		finally {
			try {
				inputStream.close();
			}

			catch (IOException e) {
				throw new RuntimeException("Error while closing input stream: "
						+ e);
			}
		}

		return resultList;
	}
}
