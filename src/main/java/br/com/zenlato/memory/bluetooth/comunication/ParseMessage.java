/*
 * Builds and parses the '&'-separated payloads of the BEGIN_GAME and TILE messages. Each builder's
 * output is meant to be read back by the parser of the same name.
 */
package br.com.zenlato.memory.bluetooth.comunication;

import java.util.ArrayList;
import java.util.List;

public class ParseMessage {

	/**
	 * Fields go in this order: first player, rows, columns, level, then products, then
	 * backgrounds. The substring drops the last '&'. For example, player 1 on a 1x2 board at level
	 * 0, with products a,b and backgrounds x,y, gives "1&1&2&0&a&b&x&y".
	 */
	public static String parseMessageBeginGame(int firstPlayer, int rows,
			int columns, int level, List<String> products,
			List<String> backgrounds) {

		StringBuilder result = new StringBuilder();

		result.append(firstPlayer + "&");
		result.append(rows + "&");
		result.append(columns + "&");
		result.append(level + "&");

		for (int i = 0; i < products.size(); i++) {
			result.append(products.get(i) + "&");
		}

		for (int i = 0; i < backgrounds.size(); i++) {
			result.append(backgrounds.get(i) + "&");
		}

		return result.substring(0, result.length() - 1);
	}

	public static Object[] parseMessageBeginGame(String message) {

		int firstPlayer, rows, columns, level;
		List<String> products = new ArrayList<String>();
		List<String> backgrounds = new ArrayList<String>();

		String[] messageSplited = message.split("&");

		firstPlayer = Integer.valueOf(messageSplited[0]);
		rows = Integer.valueOf(messageSplited[1]);
		columns = Integer.valueOf(messageSplited[2]);
		level = Integer.valueOf(messageSplited[3]);

		// After the four header fields there must be rows*columns products and as many
		// backgrounds. A 1x2 board therefore needs 8 fields. The long cast keeps the product from
		// overflowing int.
		if (rows < 0 || columns < 0
				|| messageSplited.length < (long) rows * 2 * columns + 4) {
			throw new IllegalArgumentException("Invalid board size: " + rows
					+ "x" + columns);
		}

		for (int i = 4; i < (rows * columns) + 4; i++) {
			products.add(messageSplited[i]);
		}

		for (int i = (rows * columns) + 4; i < (rows * 2 * columns) + 4; i++) {
			backgrounds.add(messageSplited[i]);
		}

		return new Object[] { firstPlayer, rows, columns, level,
				products, backgrounds };
	}

	/**
	 * Row 2 and column 3 give "2&3".
	 */
	public static String parseMessageTile(int indexRow, int indexColumn) {

		return indexRow + "&" + indexColumn;
	}

	public static Object[] parseMessageTile(String message) {

		int rows, columns;
		String[] messageSplited = message.split("&");

		rows = Integer.valueOf(messageSplited[0]);
		columns = Integer.valueOf(messageSplited[1]);

		return new Object[] { rows, columns };
	}

}
