/*
 * Lets the user open a .json or .xml file into a monospaced StyledText, edit it with a filtered
 * set of keys, and write it back to the same path or to a new one. OpenFile reads the file, picks
 * fileType from its first non-blank character, sets isFirstLoad and loads the text. After every
 * later edit, the modify listener reparses the whole text and colours lines by the result.
 * SaveFile and SaveAsFile run the same parse and write only when it succeeds, using the shared
 * isValid field for the outcome.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import cn.hutool.core.io.file.FileWriter;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONException;
import cn.hutool.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.xml.sax.helpers.DefaultHandler;

public class JsonXmlEditDialog extends TitleAreaDialog {

	/**
	 * Custom button IDs, given to createButton and matched again in buttonPressed to route each
	 * press.
	 */
	private final int OpenButtonID = 22;
	private final int SaveButtonID = 23;
	private final int SaveAsButtonID = 24;

	private Button saveBtn;
	private Button saveAsBtn;

	private StyledText styledText;

    private String fileContent = "";

    /**
     * True only between loading a file and the listener's next event, so the load itself is not
     * treated as a user edit.
     */
    private boolean isFirstLoad;
	/**
	 * Lines as they were at load time.
	 */
	private String[] fileLines;

	/**
	 * Regex tested with find() against the one typed character; it is compiled again on every key.
	 */
	private final String charPattern = "[[A-Za-z0-9-/./,/;\"\b\\{\\}\\[\\]\\:\\\r\\s*<>=_?+\\x7F]]";

    /**
     * Holds the result of the last parse run by SaveFile or SaveAsFile, read right after it to
     * decide whether to write.
     */
    private boolean isValid = true;

	/**
	 * Built in OpenFile from the dialog's folder and file name; SaveFile writes back to this path.
	 */
	private String openedFilePath;

	/**
	 * Set to "xml" or "json" by OpenFile; it picks the parser in the modify listener and in both
	 * save methods, and forms the Save as extension filter.
	 */
	private String fileType;

	public JsonXmlEditDialog(Shell parentShell) {
		super(parentShell);
		// RESIZE is OR'ed into the default style so the user can resize the editor window.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Json/XML Edit");
	}

	@Override
	protected Control createContents(Composite parent) {
		return super.createContents(parent);
	}

	@Override
	public Control createDialogArea(Composite parent) {

		setTitle("Json/XML Edit");

		Composite composite = new Composite(parent, 16);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		styledText = new StyledText(composite,
				SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
		// A width hint of 500 and a height hint of 850 pixels set the editor's preferred size;
		// this GridData does not grab extra space.
		styledText.setLayoutData(new GridData(500, 850));
		Font font = new Font(Display.getDefault(), "Courier New", 10, SWT.NORMAL);
		styledText.setFont(font);

		final StyledTextContent content = styledText.getContent();

		// only characters used in JSON/XML text, Delete, the arrow keys and shortcuts are accepted
		styledText.addVerifyKeyListener(new VerifyKeyListener() {

			@Override
			public void verifyKey(VerifyEvent event) {

				Pattern pattern = Pattern.compile(charPattern);
				Matcher matcher = pattern.matcher(Character.toString(event.character));

				if (styledText.getText() != "") {
					// Arrow keys carry no matching character, so their keyCode is checked
					// separately; MOD1 (Ctrl, or Command on macOS) lets shortcuts such as copy and
					// paste through.
					if (matcher.find() == false && event.keyCode != SWT.ARROW_UP && event.keyCode != SWT.ARROW_DOWN
							&& event.keyCode != SWT.ARROW_LEFT && event.keyCode != SWT.ARROW_RIGHT && (event.stateMask & SWT.MOD1) == 0) {
						event.doit = false;
					} else {
						event.doit = true;
					}
				} else {
					event.doit = false;
				}
			}
		});

		// re-validate after each edit and mark the edited line red on a syntax error
		styledText.addExtendedModifyListener(new ExtendedModifyListener() {

			@Override
			public void modifyText(ExtendedModifyEvent event) {

				// The first event after OpenFile comes from setText; it is consumed here and the
				// flag is cleared so that later edits are checked.
				if (isFirstLoad == true) {
					isFirstLoad = false;
					return;
				}

				int startLine = content.getLineAtOffset(event.start);

				if (fileType.equals("xml")) {
					try {
						SAXParserFactory factory = SAXParserFactory.newInstance();
						// External entities and external DTD loading are turned off, so the parse
						// reads nothing beyond the editor text itself.
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						SAXParser parser = factory.newSAXParser();

						// DefaultHandler ignores every callback, so only whether parse throws
						// matters; getBytes uses the platform default charset.
						parser.parse(new ByteArrayInputStream(styledText.getText().getBytes()), new DefaultHandler());

						// A successful parse resets every line's background, clearing red marks
						// from earlier edits. A failed edit only adds red to its own line, so
						// older red lines stay until the whole text parses again.
						styledText.setLineBackground(0, styledText.getLineCount(), new Color(null, 255, 252, 255));

					} catch (Exception e) {
						styledText.setLineBackground(startLine, 1, new Color(null, 255, 0, 0));
					}
				} else if (fileType.equals("json")) {

					try {
						// The text counts as valid when a JSONObject can be built from it.
						new JSONObject(styledText.getText());
						styledText.setLineBackground(0, styledText.getLineCount(), new Color(null, 255, 252, 255));
					} catch (JSONException e) {
						styledText.setLineBackground(startLine, 1, new Color(null, 255, 0, 0));
					}

				}
			}
		});

		return composite;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Only the three custom IDs are handled; no OK or Cancel buttons exist because
		// createButtonsForButtonBar does not call the superclass.
		if (OpenButtonID == buttonId) {

			OpenFile();

		} else if (SaveButtonID == buttonId) {

			SaveFile();

		} else if (SaveAsButtonID == buttonId) {

			SaveAsFile();

		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OpenButtonID, "Open", false);
		saveBtn = createButton(parent, SaveButtonID, "Save", false);
		saveAsBtn = createButton(parent, SaveAsButtonID, "Save as", false);
		// Both save buttons stay disabled until a file is opened, since they depend on fileType
		// and Save also uses openedFilePath.
		saveBtn.setEnabled(false);
		saveAsBtn.setEnabled(false);
		// Right-aligns the button bar in the dialog.
		parent.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	}

	private void OpenFile() {
		FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
		fileDialog.setFilterNames(new String[] { "(*.json *.xml)" });
		fileDialog.setFilterExtensions(new String[] { "*.json;*.xml" });
		fileDialog.setFilterPath(System.getProperty("user.dir"));
		fileDialog.open();
		if (fileDialog.getFileName() != null && !fileDialog.getFileName().equals("")) {

			// The path is rebuilt from the dialog's folder and file name, not taken from the
			// return value of open().
			openedFilePath = fileDialog.getFilterPath() + File.separator + fileDialog.getFileName();
			File file = new File(openedFilePath);
			// The buffer is sized from file.length() and filled by one read call; the bytes then
			// become a String in the platform default charset.
			byte[] bytes = new byte[(int) file.length()];
			try {
				FileInputStream in = new FileInputStream(file);
				in.read(bytes);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			fileContent = new String(bytes);
			// Splitting on "\n" alone leaves a trailing "\r" on each line of a CRLF file.
			fileLines = fileContent.split("\n");

			// Only the first character after leading blanks and a byte-order mark is looked at;
			// content starting with anything else leaves fileType as it was.
			String head = StrUtil.trimStart(fileContent);
			if (head.startsWith("<")) {
				fileType = "xml";
			} else if (head.startsWith("{")) {
				fileType = "json";
			}

			// Set before setText, whose modify event the listener must skip.
			isFirstLoad = true;
			styledText.setText(fileContent);
			saveBtn.setEnabled(true);
			saveAsBtn.setEnabled(true);
		}
	}

	private void SaveFile() {

		// Same parse as the modify listener, run on the current text to decide whether to write.
		if (fileType.equals("xml")) {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				SAXParser parser = factory.newSAXParser();

				parser.parse(new ByteArrayInputStream(styledText.getText().getBytes()), new DefaultHandler());
				isValid = true;
			} catch (Exception e) {
				isValid = false;
			}
		} else if (fileType.equals("json")) {

			try {
				new JSONObject(styledText.getText());
				isValid = true;
			} catch (JSONException e) {
				isValid = false;
			}

		}

		if (isValid == true) {
			// Every successful OpenFile sets this path, so once a file is open Save writes back to
			// it and reports success.
			if (openedFilePath != null) {
				FileWriter fileWriter = new FileWriter(openedFilePath);
				fileWriter.write(styledText.getText());
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info", "Save Success!");
			}
		} else {
			// Invalid text is never written; the user is warned and the file on disk stays as it
			// was.
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning",
					"Syntax error in the file, Please check.");
		}

	}

	private void SaveAsFile() {
		if (fileType.equals("xml")) {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				SAXParser parser = factory.newSAXParser();

				parser.parse(new ByteArrayInputStream(styledText.getText().getBytes()), new DefaultHandler());
				isValid = true;
			} catch (Exception e) {
				isValid = false;
			}
		} else if (fileType.equals("json")) {

			try {
				new JSONObject(styledText.getText());
				isValid = true;
			} catch (JSONException e) {
				isValid = false;
			}

		}

		if (isValid == true) {
			FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
			// Gives a filter such as *.xml from the loaded fileType; the dialog starts in the
			// working directory with a fixed default name.
			fileDialog.setFilterExtensions(new String[] { "*." + fileType });
			fileDialog.setFilterPath(System.getProperty("user.dir"));
			fileDialog.setFileName("1111");
			fileDialog.setText("Save");
			String fileName = fileDialog.open();

			// open() returns null on cancel; Save as then writes nothing, shows no success message
			// and leaves openedFilePath unchanged.
			if (fileName != null) {
				Path filePath = Paths.get(fileName);
				FileWriter fileWriter = new FileWriter(filePath.toString());
				fileWriter.write(styledText.getText());
			}
		} else {
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning",
					"Syntax error in the file, Please check.");

		}

	}
}
