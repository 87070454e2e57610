/*
 * MyBatis type handler that stores a List<T> as a JSON array string through Hutool's JSONUtil.
 * setParameter writes the serialized list as text, and the three getResult methods read the column
 * as text and parse it into a list of the element class given to the constructor. A null list is
 * written as null, and a null column reads back as null rather than as an empty list.
 */
package com.zalrato.isp.tuning.core.dao.handler;

import cn.hutool.json.JSONUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

public class JSONArrayTypeHandler<T> implements TypeHandler<List<T>> {

	  private final Class<T> type;

	  /**
	   * The element class is required because T is erased at runtime; JSONUtil.toList uses it to
	   * build each element.
	   */
	  public JSONArrayTypeHandler(Class<T> type) {
	    if (type == null) {
	      throw new IllegalArgumentException("Type argument cannot be null");
	    }
	    this.type = type;
	  }

	  @Override
	public void setParameter(PreparedStatement ps, int index, List<T> parameter, JdbcType jdbcType) throws SQLException {
	    ps.setString(index, toString(parameter));
	  }

	  @Override
	public List<T> getResult(ResultSet rs, String columnName) throws SQLException {
	    return toObject(rs.getString(columnName));
	  }

	  @Override
	public List<T> getResult(ResultSet rs, int columnIndex) throws SQLException {
	    return toObject(rs.getString(columnIndex));
	  }

	  @Override
	public List<T> getResult(CallableStatement cs, int columnIndex) throws SQLException {
	    return toObject(cs.getString(columnIndex));
	  }

	  private String toString(List<T> list) {
	    if (list == null) {
	      return null;
	    }
	    return JSONUtil.toJsonStr(list);
	  }

	  private List<T> toObject(String json){
		    if (json == null) {
		      return null;
		    }
		    return JSONUtil.toList(json, type);
	  }
}
