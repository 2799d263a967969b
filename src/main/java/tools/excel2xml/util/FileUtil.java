/*
 * Provides path helpers and builds a TreeNodeData tree from a file or directory. Entries rejected
 * by Const.checkFileIsValid are dropped along with their whole subtree.
 */
package tools.excel2xml.util;

import java.io.File;

import tools.excel2xml.constant.Const;
import tools.excel2xml.entry.ui.TreeNodeData;
import tools.excel2xml.exception.ErrorCode;
import tools.excel2xml.exception.ErrorCodeException;

public class FileUtil {

	public static String getCurrentPath() {
		return System.getProperty("user.dir");
	}

	/**
	 * Backslashes become slashes and trailing slashes are stripped from both parts: "a\\" and "b/"
	 * join to "a/b". A leading slash on path2 is kept, so the result can contain "//".
	 */
	public static String pathJoin(String path1, String path2) {
		path1 = path1.replace("\\", "/");
		while (path1.endsWith("/")) {
			path1 = path1.substring(0, path1.length() - 1);
		}
		path2 = path2.replace("\\", "/");
		while (path2.endsWith("/")) {
			path2 = path2.substring(0, path2.length() - 1);
		}
		return path1 + "/" + path2;
	}

	public static TreeNodeData loadFileTree(String path) throws ErrorCodeException {
		File file = new File(path);
		return loadFileTree(file);
	}

	private static TreeNodeData loadFileTree(File file) throws ErrorCodeException {
		if (!file.exists()) {
			throw new ErrorCodeException(ErrorCode.FILE_NOT_FOUND, file.getPath());
		}

		if (Const.checkFileIsValid(file)) {
			TreeNodeData root = new TreeNodeData(file);

			if (file.isDirectory()) {
				File[] children = file.listFiles();
				// listFiles returns null on an I/O error, and that case is treated as an empty
				// directory.
				if (children != null) {
					for (File child : children) {
						TreeNodeData childNode = loadFileTree(child);
						if (childNode != null) {
							root.addChild(childNode);
						}
					}
				}
			}

			return root;
		}

		// A null result tells the caller to leave this entry out of the parent's children.
		return null;
	}
}
