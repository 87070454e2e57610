/*
 * Samples the running camera stream on a timer, pairs each frame with the device's per-block
 * exposure statistics, and shows both in two windows. A background thread calls loadImg, which
 * fetches the statistics into luma_data, captures one YUV frame, saves it as JPEG and sets the
 * grid boundaries. On the UI thread, show builds the table window, calculate splits the statistics
 * into 32 by 32 R, G and B blocks, and imageShow opens the frame with each block outlined and
 * labelled. loadImg must finish before calculate and updateImg read these shared fields. Clicking
 * a block in the image selects it, filling the SelectZone rows and outlining it in red.
 */
package com.zalrato.isp.tuning.ui.view.chart;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ParamGroupBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.core.util.ImageFormatConverter;
import com.zalrato.isp.tuning.ui.view.dialog.PreviewDialog;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * The constructor is the only public entry point, and it starts the refresh thread at once.
 */
public class AeStatistic {
	
	/**
	 * Holds a "Global" header row and a "SelectZone" header row, each followed by R, G and B rows;
	 * updateTable finds a section by the header text in column 0.
	 */
	private Table table;
	
	/**
	 * The order R, G, B is relied on in three places: the table rows, the combo entries, and the
	 * channel index that updateImg derives from the combo selection.
	 */
	private String[] rowNames = {"R", "G", "B"};
	
	/**
	 * The gridded image window; imageShow disposes it and builds a new one each time it runs.
	 */
	private  Shell showImageShell;
	
	/**
	 * The statistics table window; once it is disposed, updateTable does nothing and the refresh
	 * loop stops.
	 */
	private  Shell chartShell;
	
	private Combo selectCombo;
	
	/**
	 * Row and column of the clicked block, or null when no block is selected.
	 */
	private  int[] selectZone;

	private  XYGraph xyGraph;
	
	/**
	 * The 33 block boundaries across the image, as whole percentages from 0 to 100 of its width;
	 * set at the end of loadImg.
	 */
	private  int[] gridWidth;
	
	/**
	 * Same as gridWidth, but for the image height.
	 */
	private  int[] gridHeight;
	
	/**
	 * Row and column of the block last outlined in red, or empty; updateColor uses it to repaint
	 * that outline black before drawing a new one.
	 */
	private List<Integer> oldIndex=new ArrayList<>();
	
	//黑色,粗细为1
	private  Scalar gridColor=new Scalar(0,0,0,0);
	//红色,粗细为1
	private  Scalar highlightColor=new Scalar(0,0,255,200);

	/**
	 * Path of the JPEG that loadImg wrote last; updateImg reads the frame from it.
	 */
	private  String fileName;
	
	/**
	 * The temporary folder where imageShow writes newImg.png.
	 */
	private  String filePath;
	
	/**
	 * The grid is blockSize by blockSize blocks; imageShow's mouse handler divides by a literal
	 * 32.
	 */
	private  int blockSize=32;
	
	/**
	 * Flat statistics array from the device with four values per block, so it needs at least
	 * blockSize*blockSize*4 = 4096 entries.
	 */
	private  double[] luma_data;

	/**
	 * Per-block channel values, blockSize*blockSize long, in row-major order (index =
	 * row*blockSize + column).
	 */
	private  double[] R;
	private  double[] G;
	private  double[] B;
	
	/**
	 * Totals over all blocks; all three at zero means the Global rows stay blank.
	 */
	private  double sumR;
	private  double sumG;
	private  double sumB;
	
	/**
	 * Evenly spaced values with both ends included, stepping (max-min)/(points-1); for 0, 100 and
	 * 33 points the step is 3.125, giving 0, 3.125, 6.25 ... 100.
	 */
	private double[] linspace(double min, double max, int points) {
		double[] d = new double[points];
		for (int i = 0; i < points; i++){
		    d[i] = min + i * (max - min) / (points - 1);
		}
		return d;
	}
	
	
	/**
	 * Math.round rounds halves up, so 3.125 becomes 3 and 15.625 becomes 16; these are the
	 * percentages stored in gridWidth and gridHeight.
	 */
	private int[] round(double[] array) {
		int[] result = new int[array.length];
		for (int i = 0; i < result.length; i++){
		    result[i] = (int) Math.round(array[i]);
		}
		return result;
	}
	
	
	public AeStatistic() {

		// Every 20 seconds this captures a new frame, reloads the statistics and rebuilds both
		// windows on the UI thread. A failed pass shows the warning, closes both windows and ends
		// the loop: the rebuild would read an image that was never saved.
		new Thread(new Runnable() {

			@Override
			public void run() {
				while(true) {
					try {
						loadImg();
					}catch (Exception e) {
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning",e.getMessage());
								if(showImageShell!=null&&!showImageShell.isDisposed()) {
									showImageShell.dispose();
								}
								if(chartShell!=null&&!chartShell.isDisposed()) {
									chartShell.dispose();
								}
							}
						});
						break;
					}
					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							if(showImageShell!=null&&!showImageShell.isDisposed()) {
								showImageShell.dispose();
							}
							if(chartShell!=null&&!chartShell.isDisposed()) {
								chartShell.dispose();
							}
							// Each rebuilt table starts with no block selected, so its SelectZone
							// rows are blank.
							selectZone=null;
							chartShell = new Shell();

							chartShell.setSize(1000, 550);
							chartShell.setLayout(new GridLayout(5, true));
							chartShell.setLayoutData(new GridData(GridData.FILL_BOTH));

							show(chartShell);
							// show must run first: it builds the combo that updateImg reads and
							// computes the R, G and B arrays that label the blocks.
							imageShow(updateImg());
						}
					});
					try {
						Thread.sleep(20000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}finally {
						// After the sleep the loop also stops when the chart window is null or
						// disposed, so closing that window ends the refresh.
						if(chartShell==null||chartShell.isDisposed()) {
							break;
						}
					}
				}
			}
		}).start();

	}
	
	
	/**
	 * Runs on the refresh thread; any failure surfaces as an Exception whose message is shown in
	 * the warning dialog.
	 */
	private void loadImg() throws Exception {
		
		if(StrUtil.isEmpty(PreviewDialog.getFormat())) {
			throw new Exception("Stream not Started yet");
		}
		String format=PreviewDialog.getFormat();
		String pathType=PreviewDialog.getOutputPath();
		String bayerPattern=PreviewDialog.getOutputBayerPattern();
		int width=PreviewDialog.getWidth();
		int height=PreviewDialog.getHeight();
		String formatMode=PreviewDialog.getformatMode();
		int outputBits=PreviewDialog.getOutputBits();
		int snapNum=1;
		
		
		// Frames go to a temppics folder under the workspace root; the folder is emptied and
		// recreated on each pass so only the new capture is in it.
		String tempPath=ResourcesPlugin.getWorkspace().getRoot().getLocation()+System.getProperty("file.separator")+"temppics";
		
		File picsDir=new File(tempPath);
		if(picsDir.exists()) {
			for (File f : picsDir.listFiles()) {
				f.delete();
			}
			picsDir.delete();
		}
		
		picsDir.mkdir();
		
		//snap image
		java.util.List<String> images=null ;
		
		try {
			// The statistics are fetched before the capture, and any exception from either step is
			// reported as the same capture failure.
			loadMeanBlock();
			List<ParamBean> numParams = new ArrayList<>();
			ModuleBean outputModuleBean= ModuleDataCenter.getInstance().getModuleBeanByName("Output");
			assert outputModuleBean != null;
			ParamBean snapNumParamBean = outputModuleBean.findParamBeanByKey("snapshotNumber");
			assert snapNumParamBean != null;
			//set resource param count
			snapNumParamBean.getValue().setCurrentValue(snapNum);
			numParams.add(snapNumParamBean);

			List<ParamBean> fileParams = new ArrayList<>();
			// The "images" parameter in category OPT travels in the request together with
			// snapshotNumber.
			ParamBean imageParamBean = new ParamBean("images", "file");
			imageParamBean.setCategory("OPT");
			fileParams.add(imageParamBean);
			
			images =
			ModuleDataCenter.getInstance().captureRequest(
					false,
					tempPath,
					format,
					pathType,
					bayerPattern,
					width,
					height,
					formatMode,
					outputBits,
					snapNum,
					numParams,
					fileParams
			);
			
			if(images==null) {
				throw new Exception("Fail to Capture an Image");	
			}

		} catch (Exception e2) {
			e2.printStackTrace();
			// The original exception is printed, then replaced by a message the warning dialog can
			// show.
			throw new Exception("Fail to Capture an Image");	
		}
		

		assert images.size()==1;
		
		for(int i=0;i<images.size();++i) {
			
			if(images.get(i)==null) {
				throw new Exception("Fail to Capture an Image");
			}
			assert images.get(i).endsWith(".yuv");
			File temp=new File(images.get(i));
			// The buffer starts at the file size, so reading the whole YUV file usually needs no
			// regrowth.
			ByteArrayOutputStream os = new ByteArrayOutputStream(
					(int)temp.length());
			BufferedInputStream in = null;
			try {
				in = new BufferedInputStream(
						new FileInputStream(temp));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			byte[] buffer = new byte[1024];

			try {
				int len;
				while ((len = in.read(buffer)) > 0) {
					os.write(buffer, 0, len);
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			byte[] yuvByte=os.toByteArray();
			// Three bytes per pixel: for 640 by 480 this is 921600 bytes.
			byte[] rgbByte=new byte[width*height*3];
			
			// Any format other than those PreviewDialog offers aborts the pass.
			if (!ImageFormatConverter.YUV2RGB(format, yuvByte, width, height, rgbByte)) {
				throw new Exception("Unsupported Image Format: "+format);
			}
			
			
	        BufferedImage  bi  = new BufferedImage(width, height,BufferedImage.TYPE_INT_RGB);
	        
	        // Each row is width pixels long, with no padding between rows.
	        bi.setRGB(0, 0, width, height, ImageFormatConverter.rgb24ToPixel(rgbByte, width, height), 0, width );
	        
	        // One frame is expected, so fileName ends up pointing to temp0.jpg.
	        fileName=tempPath+System.getProperty("file.separator")+"temp"+i+".jpg";
	        File outfile  =  new  File(fileName
	        		);
	        try  {
	            ImageIO.write(bi, "jpg" , outfile);
	        }  catch  (IOException e)  {
	            e.printStackTrace();
	        }
	        filePath=tempPath;
		}
        
        
        // Runs on every successful pass, so the grid boundaries are always in place before
        // updateImg uses them.
        gridHeight=round(linspace(0, 100,blockSize+1));
        gridWidth=round(linspace(0, 100,blockSize+1));
	}

	
	/**
	 * Looks for the module shown as "Exposure Statistics", asks the device for its "statistics"
	 * value synchronously, and keeps the reply's "data" array as luma_data. If no module matches,
	 * luma_data keeps its earlier value; if several match, the last one wins.
	 */
	private void loadMeanBlock(){
		
		JSONObject paramObject=new JSONObject();
		
		
		List<ModuleBean> moduleBeans = ModuleDataCenter.getInstance().getCurrentTemplateModuleBeans();
		for(ModuleBean moduleBean:moduleBeans) {
			if(moduleBean.getShowName().equals("Exposure Statistics")) {
				// The first parameter of the first group supplies both the category for the
				// request and the bean class used to parse the reply.
				ParamBean paramBean = moduleBean.getParamGroups().get(0).getParams().get(0);
				paramObject.set("category", moduleBean.getParamGroups().get(0).getParams().get(0).getCategory());
				paramObject.set("key", "statistics");
				String result=ClientHolder.getInstance().sendSyncRequest(paramObject.toString());
				paramBean=JSONUtil.toBean(result, paramBean.getClass());
				
				// The reply's current value is a JSON object whose "data" array holds the numbers.
				JSONObject obj=(JSONObject) paramBean.getValue().getCurrentValue() ;
				
				JSONArray arr=obj.getJSONArray("data");
				
				List<Double> list= arr.toList(Double.class);
				
				luma_data=list.stream().mapToDouble(Double::doubleValue).toArray();
				
			}
			
		}
	}
	
	
	/**
	 * Lays out five equal columns: the table and its selector take one, and the canvas spans the
	 * other four.
	 */
	private void show(Shell shell) {
		
		Composite tableComposite=new Composite(shell, SWT.NONE);
		tableComposite.setLayout(new GridLayout(1, true));
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		table = new Table(tableComposite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		
	    table.setLinesVisible(true);
	    table.setHeaderVisible(true);
	    table.setLayoutData(new GridData(GridData.FILL_BOTH));
	 
	    TableColumn itemGlobalColumn = new TableColumn(table, SWT.CENTER);
	    itemGlobalColumn.setText("Item");
	   
	 
	    TableColumn valueColumn = new TableColumn(table, SWT.CENTER);
	    valueColumn.setText("Value");
	    
	    createTable("Global", rowNames);
	    createTable("SelectZone", rowNames);
	    // Each time the table is resized, its client width is split equally between the two
	    // columns.
	    table.addListener(SWT.Resize, new Listener() {
	    	  public void handleEvent(Event event) {
	    		    int width = table.getClientArea().width;
	    		
	    		    for (TableColumn tableColumn : table.getColumns()) {
	    		      tableColumn.setWidth(width / table.getColumnCount());
	    		    }
	    		  }
	    		});
	    
	    Composite selectItemComposite=new Composite(tableComposite, SWT.NONE);    
	    selectItemComposite.setLayout(new GridLayout(2, true));
	    selectItemComposite.setLayoutData(new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1));
	    
	    Label selectLable=new Label(selectItemComposite, SWT.NONE);
	    selectLable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
	    selectLable.setText("Select Item");
	     
	    selectCombo=new Combo(selectItemComposite, SWT.READ_ONLY);
	    selectCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	    for(int i=0;i<rowNames.length;++i) {
	    	selectCombo.add(rowNames[i]);
	    }
	    // R is selected before the listener is attached, so this first choice does not trigger a
	    // redraw.
	    selectCombo.select(0);
	    // Picking a channel redraws the grid labels in a new image window and clears the
	    // selection, since its outline would not appear on the redrawn image.
	    selectCombo.addListener(SWT.Modify,new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				imageShow(updateImg());
				selectZone=null;
				updateTable("SelectZone");
			}
		});
	  
	    
	  
	    
	    // Before calculate runs, the sums still hold the previous pass's totals (zero the first
	    // time, which leaves the rows blank); createXYGraph refreshes the Global rows afterwards.
	    updateTable("Global");
	    updateTable("SelectZone");
	    
		Canvas canvas = new Canvas(shell, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalSpan = 4;
		gridData.verticalSpan = 1;
		canvas.setLayoutData(gridData);
		
		shell.open();
		// The shell is opened first, so the updateTable calls made here find chartShell open.
		xyGraph = createXYGraph();
		shell.setText("AE Tool");
	}
	
	
	
	/**
	 * Fills R, G, B and the sums from luma_data, then shows the global means; xyGraph is always
	 * set to null.
	 */
	private XYGraph createXYGraph() {
		
		calculate();

		updateTable("Global");
		
		return null;

	}



	/**
	 * Each block's four values are taken in order R, G, G, B, and the two G values are averaged.
	 * Example: block at row 1, column 2 has index 34 and reads luma_data[136..139]; with 100, 80,
	 * 90, 60 it gets R=100, G=85, B=60.
	 */
	private void calculate() {
		R=new double[blockSize*blockSize];
		G=new double[blockSize*blockSize];
		B=new double[blockSize*blockSize];
		sumR=0;
		sumG=0;
		sumB=0;
		for(int i=0;i<blockSize;++i) {
			for(int j=0;j<blockSize;++j) {
				int index=i*blockSize+j;
				R[index]=luma_data[index*4+0];
				G[index]=(luma_data[index*4+1]+luma_data[index*4+2])/2.0;
				B[index]=luma_data[index*4+3];
				
				sumR+=R[index];
				sumG+=G[index];
				sumB+=B[index];
			}
				
		}
	}



	/**
	 * Adds a header row with the section name, then one row per name with an empty value column;
	 * updateTable relies on the named rows directly following their header.
	 */
	private void createTable(String name,String[] rows) {
		
		TableItem nameItem = new TableItem(table, SWT.NONE);
		nameItem.setText(0, name);
		
		for(int i=0;i<rows.length;++i) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(0, rows[i]);
			item.setText(1, "");
		}

	}
	
	
	private void updateTable(String part) {
		
		// Once the window is gone, the table and its items are disposed, so nothing is written.
		if (chartShell==null || (chartShell!=null&&chartShell.isDisposed() )){
			return;
		}
		
		int index=-1;
		for(int i=0;i<table.getItemCount();++i) {
			if(table.getItem(i).getText(0).equals(part)) {
				// index points to the R row just below the header; G and B follow at index+1 and
				// index+2.
				index=i+1;
				break;
			}
		}
		if(index<0) {
			return;
		}
		if(part.equals("SelectZone")) {
			
			if(selectZone==null) {
				table.getItem(index).setText(1, "");
				table.getItem(index+1).setText(1, "");
				table.getItem(index+2).setText(1, "");
				return ;
			}
			// Same row-major layout as calculate: row 2, column 5 reads element 69. Values are
			// shown as full doubles.
			int k=selectZone[0]*blockSize+selectZone[1];
			
			table.getItem(index).setText(1, String.valueOf(R[k]));
			table.getItem(index+1).setText(1, String.valueOf(G[k]));
			table.getItem(index+2).setText(1, String.valueOf(B[k]));


		}
		
		
		if(part.equals("Global")) {
			
			if(sumR==0&&sumG==0&&sumB==0) {
				table.getItem(index).setText(1, "");
				table.getItem(index+1).setText(1, "");
				table.getItem(index+2).setText(1,"");
				return ;
			}
			// Mean per block, truncated: a sumR of 102400 over 1024 blocks shows 100.
			table.getItem(index).setText(1, String.valueOf( (int)(( sumR)/blockSize/blockSize)));
			table.getItem(index+1).setText(1, String.valueOf( (int)(( sumG)/blockSize/blockSize)));
			table.getItem(index+2).setText(1, String.valueOf( (int)(( sumB)/blockSize/blockSize)));

		}
		
	}
	
	
	
	/**
	 * Draws the 32 by 32 grid over the saved frame and writes the selected channel's integer value
	 * in each block.
	 */
	private Mat updateImg() {
		// This copy is read only for its size; the colour copy is drawn on and returned.
		Mat sourceImg=Imgcodecs.imread(fileName, Imgcodecs.IMREAD_UNCHANGED);
		
		Mat showImg = Imgcodecs.imread(fileName, Imgcodecs.IMREAD_COLOR);
	
		Rect rect1;
		
		int height=sourceImg.rows();
		int width=sourceImg.cols();
		
		int targetChanel=0;//指定rgb中某一维度
		if(selectCombo!=null&&(!rowNames[selectCombo.getSelectionIndex()].equals("R"))) {
			if(rowNames[selectCombo.getSelectionIndex()].equals("G")) {
				targetChanel=1;
			}else if(rowNames[selectCombo.getSelectionIndex()].equals("B")) {
				targetChanel=2;
			}
		}else {
			targetChanel=0;
		}

		
		for(int i=0;i<blockSize;++i) {
			for(int j=0;j<blockSize;++j) {
				// Percentages become pixels: with a height of 480, boundaries 3 and 6 give rows 14
				// and 29.
				int heightStartIndex=(int)Math.round(((double)height)*gridHeight[i]/100.0);
				int heightEndIndex=(int)Math.round(((double)height)*gridHeight[i+1]/100.0);
				
				int widthStartIndex=(int)Math.round(((double)width)*gridWidth[j]/100.0);
				int widthEndIndex=(int)Math.round(((double)width)*gridWidth[j+1]/100.0);
				
				// Each outline starts one pixel before its computed start, and a start of 0 is
				// raised to 1, so the first row and column start at pixel 0 rather than at -1.
				if(heightStartIndex-1<0) {
					heightStartIndex=1;
				}
				
				if(widthStartIndex-1<0) {
					widthStartIndex=1;
				}
				
			    rect1 = new Rect(new Point(widthStartIndex-1, heightStartIndex-1), new Point(widthEndIndex, heightEndIndex));
			    
			    // The label sits at the block's left edge, halfway down.
			    Point textPoint=new Point(widthStartIndex-1, heightStartIndex-1+rect1.height/2);
			    
			    int index=i*blockSize+j;
			    
			    if(targetChanel==0) {
			    	Imgproc.putText(showImg, String.valueOf((int)R[index]), textPoint, Imgproc.FONT_HERSHEY_SIMPLEX, 0.5, gridColor,1,Imgproc.LINE_AA,false);
			    }else if(targetChanel==1) {
			    	Imgproc.putText(showImg, String.valueOf((int)G[index]), textPoint, Imgproc.FONT_HERSHEY_SIMPLEX, 0.5, gridColor,1,Imgproc.LINE_AA,false);
			    }else if(targetChanel==2) {
			    	Imgproc.putText(showImg, String.valueOf((int)B[index]), textPoint, Imgproc.FONT_HERSHEY_SIMPLEX, 0.5, gridColor,1,Imgproc.LINE_AA,false);
			    }
			    
				// The outline is drawn after the label, so it is not covered by the text.
				Imgproc.rectangle(showImg, rect1, gridColor);
			}
		}
		
		return showImg;
	}
	
	
	/**
	 * Saves the Mat as newImg.png, replaces any earlier image window, and shows the picture
	 * stretched to the window. The mouse handler changes the same Mat in place, so red highlights
	 * are drawn on top of this grid.
	 */
	private void imageShow(Mat img) {
		
		// newImg.png is overwritten on every call and on every click.
		String newFileName=filePath+System.getProperty("file.separator")+"newImg.png";
		Imgcodecs.imwrite(newFileName, img);
		if(showImageShell!=null) {
			showImageShell.dispose();
		}
		Display display=Display.getDefault();
		
		showImageShell = new Shell(SWT.TITLE|SWT.SHELL_TRIM);
		Image data =new Image(display, newFileName);
		showImageShell.setText(newFileName);
		showImageShell.setSize(img.cols(), img.rows());
		showImageShell.setLayout(new FillLayout());
		
		Canvas cvs = new Canvas(showImageShell, SWT.DOUBLE_BUFFERED);
		
		cvs.setData(data);
		// The image shown goes with its window.
		cvs.addDisposeListener(e -> ((Image)cvs.getData()).dispose());

		cvs.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				Image image = (Image)cvs.getData();
				// The whole image is scaled to the window bounds, which is why the mouse handler
				// works in window-relative blocks.
				e.gc.drawImage(image, 0, 0, image.getBounds().width, 
						image.getBounds().height, 0, 0, showImageShell.getBounds().width, 
						showImageShell.getBounds().height);
			}
		});
		
		cvs.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {

			}
			
			@Override 
			public void mouseDoubleClick(MouseEvent e) {

			}
			
			@Override
			public void mouseDown(MouseEvent e) {
				// The image is stretched to the shell size, so the blocks are 1/32 of it. The fixed
				// 32 here matches blockSize; both must change together.
				double blockWidth=showImageShell.getBounds().width/32.0;
				double blockHeight=showImageShell.getBounds().height/32.0;
				// Example: with a 640-pixel-wide window each block is 20 wide, so a click at x=105
				// gives column 5.
				int i=(int)(e.y/blockHeight);
				int j=(int)(e.x/blockWidth);
				
				// Clicking the selected block again clears the selection.
				if(selectZone!=null&&i==selectZone[0]&&j==selectZone[1]) {
					selectZone=null;
				}else {
					selectZone=new int[] {i,j};
				}

				updateTable("SelectZone");
				
				Imgcodecs.imwrite(newFileName, updateColor(img));
				
				((Image)cvs.getData()).dispose();
				cvs.setData(new Image(display, newFileName));
				cvs.redraw();
				showImageShell.update();
			}
		});
		
		
		showImageShell.open();
		showImageShell.layout();
		
	}
	
	
	/**
	 * Works on the Mat shown in the window: first it repaints the previous red outline in the grid
	 * colour, then it outlines the selected block in red. The rectangle maths matches updateImg,
	 * so the black line falls exactly on the old red one.
	 */
	private Mat updateColor(Mat img) {
		
		if(!oldIndex.isEmpty()) {
			int oldi=oldIndex.get(0);
			int oldj=oldIndex.get(1);
			
			int height=img.rows();
			int width=img.cols();
			int heightStartIndex=(int)Math.round(((double)height)*gridHeight[oldi]/100.0);
			int heightEndIndex=(int)Math.round(((double)height)*gridHeight[oldi+1]/100.0);
			
			int widthStartIndex=(int)Math.round(((double)width)*gridWidth[oldj]/100.0);
			int widthEndIndex=(int)Math.round(((double)width)*gridWidth[oldj+1]/100.0);
			
			if(heightStartIndex-1<0) {
				heightStartIndex=1;
			}
			
			if(widthStartIndex-1<0) {
				widthStartIndex=1;
			}
			Rect rect1 = new Rect( new Point(widthStartIndex-1, heightStartIndex-1) ,new Point(widthEndIndex, heightEndIndex));
			
			Imgproc.rectangle(img, rect1, gridColor);
			oldIndex.clear();
		}
		
		
		if(selectZone!=null) {
			
			int height=img.rows();
			int width=img.cols();
			int heightStartIndex=(int)Math.round(((double)height)*gridHeight[selectZone[0]]/100.0);
			int heightEndIndex=(int)Math.round(((double)height)*gridHeight[selectZone[0]+1]/100.0);
			
			int widthStartIndex=(int)Math.round(((double)width)*gridWidth[selectZone[1]]/100.0);
			int widthEndIndex=(int)Math.round(((double)width)*gridWidth[selectZone[1]+1]/100.0);
			
			if(heightStartIndex-1<0) {
				heightStartIndex=1;
			}
			
			if(widthStartIndex-1<0) {
				widthStartIndex=1;
			}

			
			Rect rect1 = new Rect( new Point(widthStartIndex-1, heightStartIndex-1), new Point(widthEndIndex, heightEndIndex));
			
			// OpenCV colours are in BGR order, so highlightColor draws this outline in red.
			Imgproc.rectangle(img, rect1, highlightColor);
			
			// Remembered so the next click can restore this outline; when the selection is
			// cleared, only the restore runs.
			oldIndex.add(selectZone[0]);
			oldIndex.add(selectZone[1]);
		}

		return img;
		
	}
	

}
