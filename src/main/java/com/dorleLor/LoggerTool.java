/*
 * Keeps one shared log4j logger and configures log4j either from a given properties file path or
 * from a properties file found on the classpath; main configures from the classpath, then logs one
 * message at each of four levels.
 */
package com.dorleLor;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoggerTool {
	// 获得用于输出的logger
	public static Logger m_logger = Logger.getLogger(LoggerTool.class.getName());
	/**
	 * 初始化Log配置文件
	 * 
	 * @param strConfigFilePath_
	 */
	public static void logInit(String strConfigFilePath_) {
		// Fallback used when the argument is null or empty; it is passed to log4j as a filename,
		// not looked up on the classpath as the no-argument overload does.
		String strPath = "log4j.properties";
		if (strConfigFilePath_ != null && !"".equals(strConfigFilePath_)) {
			strPath = strConfigFilePath_;			
		}
		PropertyConfigurator.configure(strPath);
	}
	/**
	 * 默认初始化方式
	 */
	public static void logInit(){
		PropertyConfigurator.configure(LoggerTool.class.getClassLoader().getResource("log4j.properties"));
	}
	
	public static void main(String[] args) {
		logInit();
		//对输出结果进行过滤。 log4j的过滤输出的是  【logger.level>=需要输出的等级】 的所有信息。
		//例如，需要输出的信息等级为error 会打印下面的error及fatal信息
		m_logger.info("This is info");
		m_logger.warn("This is warn");
		m_logger.error("This is error");
		m_logger.fatal("This is fatal");
	}
}
