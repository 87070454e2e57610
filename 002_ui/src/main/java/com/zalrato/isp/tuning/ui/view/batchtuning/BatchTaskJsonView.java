/*
 * Shows two JSON texts side by side in read-only panes, colors the keys in the left pane, shades
 * every line where the two differ and lets Up and Down buttons step through those lines. show
 * builds the widgets, loads both texts through readJsonFile, finds the differing lines and wires
 * the buttons and the scroll link. The two button handlers share diffIndex and the diffLines list
 * and enable or disable each other. The font made in show is released by dispose, so dispose
 * belongs after show.
 */
package com.zalrato.isp.tuning.ui.view.batchtuning;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class BatchTaskJsonView {

    /**
     * Index into diffLines of the differing line shown, -1 before the first Down; the button
     * handlers keep it within 0..diffLines.size()-1 after that.
     */
    private int diffIndex=-1;
    /**
     * Monospaced font created in show and shared by both panes; dispose releases it, so dispose
     * only has something to free after show has run.
     */
    private Font font;

    /**
     * Each widget takes one cell of the two equal columns, so row one holds the labels, row two
     * the panes and row three the Up and Down buttons.
     */
    public void show(final Composite parent){

        // Not SWT.CENTER: on a Composite it is the SWT.EMBEDDED bit, and GTK never draws an embedded
        // composite's children.
        final Composite composite = new Composite(parent,SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, true);
        composite.setLayout(gridLayout);

        // readJsonFile resolves each path against the bundle that holds this class; the left pane
        // gets the first text, the right pane the second.
        String baseJsonPath = "res/modules.json";  
        String varJsonPath = "res/modules.json";
        String baseStr=readJsonFile(baseJsonPath);
        String varStr=readJsonFile(varJsonPath);

        Label baseLabel = new Label(composite, SWT.NONE);
        GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
        baseLabel.setLayoutData(gridData);
        baseLabel.setText("Base json");
        Label varLabel = new Label(composite, SWT.NONE);
        GridData gridData2 = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
        varLabel.setLayoutData(gridData2);
        varLabel.setText("Diff json");
        final StyledText baseJson = new StyledText(composite,SWT.MULTI|SWT.READ_ONLY|SWT.WRAP|SWT.V_SCROLL|SWT.H_SCROLL|SWT.BORDER);
        // Width and height hints in pixels, so each pane asks for this fixed size.
        baseJson.setLayoutData(new GridData(500,850));
        baseJson.setText(baseStr);
        font = new Font(Display.getDefault(), "Courier New", 10, SWT.NORMAL);
        baseJson.setFont(font);

        final StyledText varJson = new StyledText(composite,SWT.MULTI|SWT.READ_ONLY|SWT.WRAP|SWT.V_SCROLL|SWT.H_SCROLL|SWT.BORDER);
        varJson.setLayoutData(new GridData(500,850));
        varJson.setText(varStr);
        varJson.setFont(font);

        final Button upBtn = new Button(composite,SWT.NONE);
        upBtn.setText("Up Search");
        upBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        final Button downBtn = new Button(composite,SWT.NONE);
        downBtn.setText("Down Search");
        downBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // Highlight the JSON keys
        Pattern pattern = Pattern.compile("\".*\":");
        // The pattern is greedy and '.' stops at line ends, so each match runs from the first
        // quote on a line to the last quote-colon on it; for "name": "x", that is "name":. Only
        // the left pane is colored, green on white.
        Matcher matcher = pattern.matcher(baseStr);
        while(matcher.find()) {
            int start=matcher.start();
            int end=matcher.end();
            StyleRange style1 = new StyleRange(start,end-start,new Color(null,0,255,0),new Color(null,255,255,255));
            baseJson.setStyleRange(style1);
        }
        final ArrayList<Integer> diffLines = new ArrayList<Integer>();

        // Splitting on "\n" drops trailing empty lines; lines are paired by index and compared
        // only up to the left pane's line count.
        String[] baseSplit = baseJson.getText().split("\n");
        String[] varSplit = varJson.getText().split("\n");
        for (int i = 0; i < baseSplit.length; i++) {
            if(!baseSplit[i].equals(varSplit[i])) {
                // Shades exactly one line, index i, in each pane and records i, so diffLines holds
                // the differing line numbers in ascending order.
                baseJson.setLineBackground(i,1,new Color(null, 20,252,252));
                varJson.setLineBackground(i,1,new Color(null, 20,252,252));
                diffLines.add(i);
            }
        }

        // Only Down enables Up, and only when diffLines is non-empty, so diffLines.get never sees an
        // empty list here.
        upBtn.setEnabled(false);
        upBtn.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Moving up always leaves a later entry to move down to, so Down is enabled again.
                downBtn.setEnabled(true);

                diffIndex--;
                if(diffIndex<=0) {
                    diffIndex = 0;
                    upBtn.setEnabled(false);
                }
                baseJson.setTopIndex(diffLines.get(diffIndex));
                varJson.setTopIndex(diffLines.get(diffIndex));

            }
        });
        downBtn.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                if(diffLines.isEmpty()) {
                    return;
                }
                upBtn.setEnabled(true);
                // Advances before scrolling, so the first press shows diffLines[0]; at the last
                // entry Down is disabled.
                ++diffIndex;
                // With [3, 10, 20], presses move diffIndex from -1 to 0, 1, 2; the third reaches
                // size-1 and disables Down. With a single entry the first press does both.
                if(diffIndex>=diffLines.size()-1) {
                    diffIndex = diffLines.size()-1;
                    downBtn.setEnabled(false);
                }     
                baseJson.setTopIndex(diffLines.get(diffIndex));
                varJson.setTopIndex(diffLines.get(diffIndex));
            }
        });

        // Keep the right view scrolled in line with the left one
        ScrollBar vBarLeft = baseJson.getVerticalBar();
        // Only the left bar is watched, so scrolling the right pane does not move the left one.
        vBarLeft.addListener(SWT.Selection, new Listener ()  {
            public void handleEvent(Event event)    {
                varJson.setTopIndex(baseJson.getTopIndex());
            }
        });

    }

    /**
     * Reads the whole resource into memory in 1 KB chunks after FileLocator.toFileURL gives a file
     * URL for the bundle entry. On IOException the trace is printed and whatever bytes were read,
     * possibly none, are returned. The bytes are decoded with the platform default charset.
     */
    private String readJsonFile(String jsonPath) {


        Bundle bundle = FrameworkUtil.getBundle(this.getClass());
        java.net.URL url = bundle.getResource(jsonPath);
        ByteArrayOutputStream outputStream =new ByteArrayOutputStream();
        try {
            InputStream input=FileLocator.toFileURL(url).openStream();
            byte[] buffer = new byte[1024];
            int len=0;
            while((len=input.read(buffer))!=-1){
                outputStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputStream.toString();
    }
    /**
     * Frees the font made in show; call it once, after show.
     */
    public void dispose() {
        font.dispose();
    }
}
