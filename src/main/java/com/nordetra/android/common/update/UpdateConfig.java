/*
 * Loads update settings from a Properties-format stream and returns four keys by name, each getter
 * giving null when its key is absent.
 */
package com.nordetra.android.common.update;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 升级配置，读自assets中的update.ucf（Properties格式）
 */
public class UpdateConfig {
	private Properties props = new Properties();

	/**
	 * The stream is closed here even when loading fails, so callers cannot reuse it.
	 */
	public UpdateConfig(InputStream in) throws IOException {
		try {
			props.load(in);
		} finally {
			in.close();
		}
	}

	public String getUrl() {
		return props.getProperty("url");
	}

	public String getApid() {
		return props.getProperty("apid");
	}

	public String getUa() {
		return props.getProperty("ua");
	}

	/** 下载的升级包保存的文件名 */
	public String getTmp() {
		return props.getProperty("tmp");
	}
}
