/*
 * Opens .xlsx workbooks with Apache POI and turns cells into trimmed strings for row parsing.
 * cellToString is the single conversion point. getValidRowSize and getCellValueList use it to
 * decide which rows and cells hold data. getColumnNameByIndex and getErrorMessage turn zero-based
 * coordinates into the spreadsheet labels used in user messages.
 */
package tools.excel2xml.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import tools.excel2xml.exception.ErrorCode;
import tools.excel2xml.exception.ErrorCodeException;

public class ExcelUtil {

	/**
	 * Dates are formatted as time of day only, so the date part of a date-formatted cell is
	 * dropped.
	 */
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");

	public static List<Sheet> loadExcel(File file) throws Exception {
		List<Sheet> sheetList = new ArrayList<>();

		InputStream is = null;
		Workbook wb = null;
		try {
			is = new FileInputStream(file);
			wb = new XSSFWorkbook(is);

			int sheetSize = wb.getNumberOfSheets();
			for (int sheetIndex = 0; sheetIndex < sheetSize; sheetIndex++) {
				Sheet sheet = wb.getSheetAt(sheetIndex);
				sheetList.add(sheet);
			}
		} catch (FileNotFoundException e) {
			// Only a missing file is mapped to an error code. Other read failures propagate
			// unchanged, and the finally block still closes the workbook and the stream.
			throw new ErrorCodeException(ErrorCode.FILE_NOT_FOUND, file.getAbsolutePath());
		} finally {
			if (wb != null) {
				wb.close();
			}
			if (is != null) {
				is.close();
			}
		}

		return sheetList;
	}

	/**
	 * A null cell gives "", an ERROR cell gives null, and types without a case, such as BLANK,
	 * also give "". Any non-null result is trimmed.
	 */
	public static String cellToString(FormulaEvaluator formulaEvaluator, Cell cell) {
		String result = "";
		if (cell == null) {
			return result;
		}

		final CellType cellType = cell.getCellTypeEnum();
		double doubleData;
		int intData;
		long longData;

		switch (cellType) {
		case ERROR:
			result = null;
			break;
		case FORMULA:
			// evaluateInCell replaces the formula with its computed value, and the method then
			// recurses on the now plain cell.
			result = cellToString(formulaEvaluator, formulaEvaluator.evaluateInCell(cell));
			break;
		case BOOLEAN:
			result = String.valueOf(cell.getBooleanCellValue());
			break;
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				// 如果是date类型则 ，获取该cell的date值
				Date date = cell.getDateCellValue();
				result = SIMPLE_DATE_FORMAT.format(date);
			} else { // 纯数字
				doubleData = cell.getNumericCellValue();
				intData = (int) doubleData;
				longData = (long) doubleData;
				// Whole numbers lose the ".0": 3.0 gives "3". For 5.0E9 the int cast saturates, so
				// the int test fails and the long branch gives "5000000000".
				if (doubleData == intData) {
					result = String.valueOf(intData);
				} else if (doubleData == longData) {
					result = String.valueOf(longData);
				} else {
					result = String.valueOf(doubleData);
					// Scientific notation is expanded to ten decimals and then stripped of
					// trailing zeros, and of the point if no decimal is left: 1.5E-5 becomes
					// "0.0000150000" and then "0.000015", and 1.0E-11 becomes "0".
					if (result.contains("E")) {
						result = String.format("%.10f", doubleData);
						for (int index = result.length() - 1; index > 0; index--) {
							if ('0' != result.charAt(index)) {
								result = result.substring(0, '.' == result.charAt(index) ? index : index + 1);
								break;
							}
						}
					}
				}
			}
			break;
		case STRING:
			result = cell.getRichStringCellValue().getString();
			break;
		default:
			break;
		}

		if (result != null) {
			result = result.trim();
		}

		return result;
	}

	/**
	 * Converts a zero-based index into letters, with the "-1" step making it bijective base 26.
	 * For 27: 27 % 26 = 1 gives "B", remainder 1 becomes 0, then 0 gives "A", so the result is
	 * "AB". 0 gives "A", 25 gives "Z" and 26 gives "AA".
	 */
	public static String getColumnNameByIndex(int index) {
		StringBuilder stringBuilder = new StringBuilder();
		int remainder = index;
		while (true) {
			int num = remainder % 26;
			stringBuilder.insert(0, (char) (num + 'A'));
			remainder /= 26;
			if (remainder == 0) {
				break;
			}
			remainder -= 1;
		}
		return stringBuilder.toString();
	}

	public static int getValidRowSize(Sheet sheet, FormulaEvaluator formulaEvaluator) {
		// Scans upward from the last physical row and stops at the first row with any non-empty
		// value. Blank rows inside the data are therefore still counted.
		int rowSize = sheet.getLastRowNum() + 1;
		for (int rowIndex = rowSize - 1; rowIndex >= 0; rowIndex--) {
			Row row = sheet.getRow(rowIndex);
			if (row != null) {
				boolean isBlank = true;
				for (int cellIndex = row.getFirstCellNum(); cellIndex < row.getLastCellNum(); cellIndex++) {
					String cellValue = ExcelUtil.cellToString(formulaEvaluator, row.getCell(cellIndex));
					if (cellValue != null && !cellValue.isEmpty()) {
						isBlank = false;
						break;
					}
				}
				if (isBlank) {
					rowSize--;
				} else {
					break;
				}
			} else {
				rowSize--;
			}
		}
		return rowSize;
	}

	public static List<String> getCellValueList(Row row, FormulaEvaluator formulaEvaluator) {
		List<String> cellValueList = new ArrayList<>();

		// Cells run from index 0, so a missing cell before the first used one yields "" and keeps
		// column positions aligned. A row with no cells gives -1, and the loop is skipped.
		int cellSize = row.getLastCellNum();
		boolean hasData = false;
		for (int cellIndex = 0; cellIndex < cellSize; cellIndex++) {
			String cellValue = ExcelUtil.cellToString(formulaEvaluator, row.getCell(cellIndex));
			hasData |= (cellValue != null && !cellValue.isEmpty());
			cellValueList.add(cellValue);
		}
		// A row with only empty or error values comes back as an empty list, so callers can test
		// for a blank row with isEmpty.
		if (!hasData) {
			cellValueList.clear();
		}
		return cellValueList;
	}

	public static String getErrorMessage(int row, int column, String message) {
		// The row is shown one-based and the column as letters, so row 0, column 2 reads as row 1,
		// column C.
		return String.format("第%d行%s列：%s", row + 1, getColumnNameByIndex(column), message);
	}
}
