/*
 * Stores an int array in an RMS record store as one record per element, holding the decimal digits
 * as bytes in record j+1 for element j. Callers open a store through the constructor or open, then
 * save or load, then close. Store errors are swallowed, and size returns -1 when no store is open
 * or counting fails.
 */
import javax.microedition.rms.RecordStore;

final public class ScoreStore {
	public RecordStore store = null;

	public ScoreStore(String fname) {
		open(fname);
	}//construction

	/**
	 * 保存记录
	 */
	public final void saveScores(int[] i) {
		for (int j = 0; j < i.length; j++) {
			String str = String.valueOf(i[j]);// 将数值转换为字符
			byte[] data = str.getBytes();// 把分数字符变成字节数组

			byte[] ver;
			ver = null;// 保存需要更新的纪录, 没有值为null;
			// 判断是否已经拥有了所有的记录,如果有则取出旧记录;
			if (size() == i.length) {
				try {
					ver = store.getRecord(j + 1);
				} catch (Exception e) {
				}
			}
			// 开始保存纪录
			if (ver == null) {// 没有纪录的情况下,直接加入;
				try {
					store.addRecord(data, 0, data.length);
				} catch (Exception e) {

				}
			} else {// 更新记录
				try {
					store.setRecord(j + 1, data, 0, data.length);
				} catch (Exception e) {
				}
			}
		}

	}//saveScores

	/**
	 * 读取全部记录
	 */
	public final int[] loadScores() {
		// 有纪录,则取出分数
		if (size() < 1) {
			// An empty store, or no store at all, returns null instead of an array.
			return null;
		}
		int[] out = new int[size()];
		for (int i = 0; i < size(); i++) {
			byte[] data = null;
			String temp = "";
			byte b;
			try {
				data = store.getRecord(1 + i);
			} catch (Exception e) {
			}
			// 循环取出正确的分数数字;
			for (int j = 0; j < data.length; j++) {
				b = data[j];
				if (b == '-') {
					// 即分数应当为负数,因为只有数值型变量才能存储负数;
					temp = "-";
				} else {
					// Each byte is turned back into its digit, since '7' minus '0' is 7, so the
					// bytes of "12" rebuild "12".
					temp += String.valueOf(b - '0');
				}
			}

			int js = Integer.valueOf(temp);
			out[i] = js;
		}
		return out;
	}//loadScores

	/** 打开RMS
	 */
	final public void open(String str) {
		try {
			store = RecordStore.openRecordStore(str, true);
		} catch (Exception e) {
		}
	}//open

	/** 关闭RMS
	 */
	final public void close() {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}//close

	/**
	 * 取出纪录的条数
	 */
	final public int size() {
		try {
			if (store != null) {
				return (store.getNumRecords());
			} else {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
	}//size

}//ScoreStore
