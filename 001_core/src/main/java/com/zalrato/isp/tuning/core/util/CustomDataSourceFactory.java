/*
 * Points the pooled data source at a SQLite file in the Eclipse workspace root. It replaces any
 * configured url and passes the other properties unchanged to the pooled factory.
 */
package com.zalrato.isp.tuning.core.util;

import java.util.Properties;

import org.apache.ibatis.datasource.pooled.PooledDataSourceFactory;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Set the parameters and configurations of the database
 * Currently, only support sqlite
 *
 */
public class CustomDataSourceFactory extends PooledDataSourceFactory {

  @Override
  public void setProperties(Properties props){
    IPath dbPath = ResourcesPlugin.getWorkspace().getRoot().getLocation();
    props.setProperty("url", "jdbc:sqlite:"+ dbPath.toString() +"/isp_tuningtool.db?date_string_format=yyyy-MM-dd HH:mm:ss");     
    super.setProperties(props); 
  }
}
