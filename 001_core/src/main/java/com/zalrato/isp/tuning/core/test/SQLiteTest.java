/*
 * Exercises a SQLite database two ways: through MyBatis, building a session factory from a
 * classpath config and then inserting and reading a BatchJob through the mapper, and through plain
 * JDBC with a query on the batch_job table. main runs only the MyBatis path.
 */
package com.zalrato.isp.tuning.core.test;

import com.zalrato.isp.tuning.core.dao.BatchJobMapper;
import com.zalrato.isp.tuning.core.dao.bean.BatchJob;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

public class SQLiteTest {

	public static void main(String[] args) throws Exception {

		SQLiteTest test = new SQLiteTest();
		test.testMybatis();

	}

	public void testMybatis() throws IOException {

		String resource = "resource/mybatis-config.xml";
		InputStream inputStream = Resources.getResourceAsStream(resource);
		SqlSessionFactoryBuilder builder = new SqlSessionFactoryBuilder();
		// Environment "file": the database named by db.url, as there is no workspace here.
		SqlSessionFactory factory = builder.build(inputStream, "file");

		// openSession(true) turns on auto-commit, so the insert is committed without an explicit
		// commit, and try-with-resources closes the session.
		try (SqlSession session = factory.openSession(true);) {

			BatchJobMapper batchJobMapper = session.getMapper(BatchJobMapper.class);
			BatchJob batchJob = new BatchJob();
			// Only the comment field is set before the insert.
			batchJob.setComment("test1");
			int res = batchJobMapper.insertSelective(batchJob);
			System.out.print("sql res=" + res);

			// Fetches the row whose key is 1, which need not be the row just inserted.
			batchJob = batchJobMapper.selectByPrimaryKey(1);

		}
	}

	public void testJDBC() throws Exception {

		String path = "data/isp_tuningtool.db";
		// Loading the driver class lets DriverManager resolve the jdbc:sqlite: URL.
		Class.forName("org.sqlite.JDBC");
		// The path is relative, so it resolves against the working directory.
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + path);
		Statement state = conn.createStatement();
		String sql = "select * from batch_job";
		ResultSet rs = state.executeQuery(sql);
		while (rs.next()) {
			System.out.println(rs.getString("name") + " " + rs.getInt("age"));
		}

	}
}
